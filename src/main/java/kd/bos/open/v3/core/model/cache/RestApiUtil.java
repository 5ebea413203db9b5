/*
 * The V3 REST APIs, loaded once from the data service: finds the API for a method and path, and
 * turns an error into the response it is answered with.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.List;
import java.util.Map;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class RestApiUtil {

	private static final List<? extends AbstractRestApi> REST_APIS = OpenApiDataServiceFactory.getOpenApiV3Service().getRestApis();

	/**
	 * Returns the API whose method and path template match, putting the values of the template's
	 * {name} segments into pathParams, or null when none matches.
	 */
	public static AbstractRestApi getRestApi(HttpMethod httpMethod, String path, Map<String, Object> pathParams) {
		String[] segments = path.split("/");
		for (AbstractRestApi restApi : REST_APIS) {
			String[] template = restApi.getPath().split("/");
			if (restApi.getHttpMethod() != httpMethod || template.length != segments.length) {
				continue;
			}
			pathParams.clear();
			boolean matched = true;
			for (int i = 0; i < template.length && matched; i++) {
				if (template[i].startsWith("{") && template[i].endsWith("}")) {
					pathParams.put(template[i].substring(1, template[i].length() - 1), segments[i]);
				} else {
					matched = template[i].equals(segments[i]);
				}
			}
			if (matched) {
				return restApi;
			}
		}
		pathParams.clear();
		return null;
	}

	public static RestApiResponse<Object> buildResponse(Throwable e, Map<String, Object> head) {
		if (e instanceof RestApiException) {
			return new RestApiResponse<>(((RestApiException) e).getStatusCode(), e.getMessage(), null);
		}
		return new RestApiResponse<>(HttpStatusCode.INTERNAL_SERVER_ERROR, String.valueOf(e), null);
	}
}
