/*
 * Dispatches a V3 request: finds the API for its method and path and runs it through the
 * invocation chain, outermost first: error conversion (when asked for), statistics, third-party
 * app permission, flow limits, idempotency, and the API itself.
 */
package kd.bos.openapi.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.service.chain.ApiInvocationHandler;
import kd.bos.open.v3.core.service.chain.CircuitBreakerHandler;
import kd.bos.open.v3.core.service.chain.ConvertExceptionToResponseHandler;
import kd.bos.open.v3.core.service.chain.PreventDuplicationHandler;
import kd.bos.open.v3.core.service.chain.StatisticsHandler;
import kd.bos.open.v3.core.service.chain.ThirdAppPermissionHandler;

public class RestApiService {

	public RestApiResponse<Object> dispatch(HttpMethod httpMethod, String path, Map<String, Object> query, Object body,
			Map<String, Object> head, boolean convertException) {
		Map<String, Object> pathParams = new HashMap<>();
		AbstractRestApi restApi = RestApiUtil.getRestApi(httpMethod, path, pathParams);
		if (restApi == null) {
			throw new RestApiException("No API for " + httpMethod + " " + path + ".", HttpStatusCode.NOT_FOUND);
		}
		ApiInvocationHandler handler = new StatisticsHandler(new ThirdAppPermissionHandler(new CircuitBreakerHandler(
				new PreventDuplicationHandler((api, relativePath, p, q, b, h) -> api.execute(relativePath, p, q, b, h)))));
		if (convertException) {
			handler = new ConvertExceptionToResponseHandler(handler);
		}
		return handler.execute(restApi, path, pathParams, query, body, head);
	}
}
