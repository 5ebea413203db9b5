/*
 * Wraps the next handler so that no exception leaves the chain. Any Throwable, Errors included, is
 * reported as an API_ERROR metric and then converted into a RestApiResponse by
 * RestApiUtil.buildResponse, using the request headers.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;

public class ConvertExceptionToResponseHandler implements ApiInvocationHandler {

	private ApiInvocationHandler apiInvocationHandler;

	public ConvertExceptionToResponseHandler(ApiInvocationHandler apiInvocationHandler) {
		this.apiInvocationHandler = apiInvocationHandler;
	}

	@Override
	public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head) {
		try {
			return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
		} catch (Throwable e) {
			// The metric is sent before the response is built, so it is recorded even if building
			// the response throws.
			reportErrorMetrics(restApi, e);
			return RestApiUtil.buildResponse(e, head);
		}
	}

	/**
	 * 在异常转 RestApiResponse 之前先打一条 API_ERROR 打点（按 apiId/appId/errorType/errorMsg 聚合）。
	 */
	private void reportErrorMetrics(AbstractRestApi restApi, Throwable e) {
		String apiId = restApi != null ? String.valueOf(restApi.getResourcePk()) : "";
		RequestContext requestCtx = RequestContext.get();
		String appId = requestCtx != null ? requestCtx.getApi3rdAppId() : "";
		String errorType = e.getClass().getSimpleName();
		String errorMsg = e.getMessage() != null ? e.getMessage() : "";
		// Messages are cut to their first 200 characters to keep the label bounded, so a
		// 350-character message keeps only characters 0 to 199. A null restApi or a missing
		// request context gives empty ids.
		if (errorMsg.length() > 200) {
			errorMsg = errorMsg.substring(0, 200);
		}

		Map<String, String> labels = new HashMap<>();
		labels.put("apiId", apiId != null ? apiId : "");
		labels.put("appId", appId != null ? appId : "");
		labels.put("errorType", errorType != null ? errorType : "");
		labels.put("errorMsg", errorMsg);
		OpenTraceHelper.metrics(OpenTracePoint.API_ERROR, labels);
	}
}
