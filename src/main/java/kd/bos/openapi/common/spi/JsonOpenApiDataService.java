/*
 * The open API's data read from a JSON resource: sysParameters (name -> value), apis (the V3 REST
 * API definitions) and authorizations (third-party app id -> the ids of the APIs it may call).
 */
package kd.bos.openapi.common.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.EntityRestApi;

/**
 * One object serves both interfaces; the file is read once, in the constructor, and every method
 * works on the same Data.
 */
public class JsonOpenApiDataService implements OpenApiDataService, OpenApiV3Service {

	private static class Data {
		private Map<String, String> sysParameters;
		private List<EntityRestApi> apis;
		private Map<String, List<Long>> authorizations;
	}

	private final Data data;

	public JsonOpenApiDataService(String resource) {
		// Field visibility ANY lets Jackson fill private fields directly, so Data and the API
		// definitions need no setters.
		ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		try (InputStream in = JsonOpenApiDataService.class.getResourceAsStream(resource)) {
			data = mapper.readValue(in, Data.class);
		} catch (IOException e) {
			// A parse error is an IOException too, so bad JSON also makes construction fail,
			// unchecked.
			throw new UncheckedIOException("Cannot read " + resource, e);
		}
	}

	@Override
	public String getSysParameter(String name, String defaultValue) {
		// A name missing from sysParameters gives defaultValue.
		return data.sysParameters.getOrDefault(name, defaultValue);
	}

	@Override
	public List<EntityRestApi> getRestApis() {
		// The same list on every call, which RestApiUtil keeps for its lookups.
		return data.apis;
	}

	@Override
	public void checkThirdAppAuthorization(long apiId) {
		// No request context or no app id leaves appId null, and a null app is refused below.
		String appId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : null;
		List<Long> apiIds = appId != null ? data.authorizations.get(appId) : null;
		// Refused when the app has no entry or its list lacks apiId; the long is boxed and
		// compared by Long.equals.
		if (apiIds == null || !apiIds.contains(apiId)) {
			throw new RestApiException("The third-party app " + appId + " is not authorized to call API " + apiId + ".",
					HttpStatusCode.FORBIDDEN);
		}
	}
}
