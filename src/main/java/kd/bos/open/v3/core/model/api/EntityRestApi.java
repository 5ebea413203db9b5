/*
 * A V3 REST API on the records of one entity. QUERY returns the record of the {id} path parameter,
 * or without one the records whose fields equal the query parameters; SAVE stores the JSON object
 * of the body as a new record, or merges it into the {id} record; DELETE removes the {id} record.
 */
package kd.bos.open.v3.core.model.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.EntityDataStore;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;

public class EntityRestApi extends AbstractRestApi {

	@Override
	@SuppressWarnings("unchecked")
	public RestApiResponse<Object> execute(String relativePath, Map<String, Object> path, Map<String, Object> query,
			Object body, Map<String, Object> head) {
		String entity = getEntityNumber();
		String id = (String) path.get("id");
		Map<String, Object> record = id != null ? EntityDataStore.load(entity, id) : null;
		if (id != null && record == null) {
			throw new RestApiException("No " + entity + " record with id " + id + ".", HttpStatusCode.NOT_FOUND);
		}
		switch (getOperationType()) {
			case QUERY:
				if (record != null) {
					return new RestApiResponse<>(HttpStatusCode.OK, "success", record);
				}
				return new RestApiResponse<>(HttpStatusCode.OK, "success", EntityDataStore.loadAll(entity).stream()
						.filter(r -> query.entrySet().stream()
								.allMatch(q -> String.valueOf(r.get(q.getKey())).equals(String.valueOf(q.getValue()))))
						.collect(Collectors.toList()));
			case SAVE:
				if (!(body instanceof Map)) {
					throw new RestApiException("The request body must be a JSON object.", HttpStatusCode.BAD_REQUEST);
				}
				Map<String, Object> saved = record != null ? new LinkedHashMap<>(record) : new LinkedHashMap<>();
				saved.putAll((Map<String, Object>) body);
				return new RestApiResponse<>(HttpStatusCode.OK, "success",
						EntityDataStore.save(entity, record != null ? record.get("id") : null, saved));
			default:
				return new RestApiResponse<>(HttpStatusCode.OK, "success", EntityDataStore.delete(entity, id));
		}
	}
}
