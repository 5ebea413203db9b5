/*
 * One link of the V3 invocation chain: each handler does its part and calls the next one.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;

public interface ApiInvocationHandler {

	RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head);
}
