/*
 * Checks that the calling third-party app is authorized for the target API and only then passes
 * the request to the next handler in the chain. The check runs inside an AUTH trace record tagged
 * with appId, apiId and the outcome, and a failed check stops the chain.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;

public class ThirdAppPermissionHandler implements ApiInvocationHandler {
    /**
     * Next link in the chain; reached only after authorization succeeds.
     */
    private ApiInvocationHandler apiInvocationHandler;

    public ThirdAppPermissionHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String apiPath, Map<String, Object> pathParams, Map<String, Object> queryParams, Object requestBody, Map<String, Object> headParams) {
        String appId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : "";
        // A null restApi yields an empty apiId tag, and resource key 0 is checked below.
        String apiId = restApi != null ? String.valueOf(restApi.getResourcePk()) : "";
        Map<String, String> tags = new HashMap<>();
        tags.put("appId", appId != null ? appId : "");
        tags.put("authResult", "unknown");
        tags.put("apiId", apiId != null ? apiId : "");
        // The record closes before delegation, so downstream work is outside the AUTH trace.
        try (OpenTraceHelper.TraceRecord trace = OpenTraceHelper.startRecord(OpenTracePoint.AUTH, tags)) {
            try {
                OpenApiDataServiceFactory.getOpenApiV3Service().checkThirdAppAuthorization(restApi != null ? restApi.getResourcePk() : 0L);
                tags.put("authResult", "success");
            } catch (RuntimeException e) {
                tags.put("authResult", "fail");
                // Rethrown after tagging, so the next handler never runs.
                throw e;
            }
        }
        return apiInvocationHandler.execute(restApi, apiPath, pathParams, queryParams, requestBody, headParams);
    }
}
