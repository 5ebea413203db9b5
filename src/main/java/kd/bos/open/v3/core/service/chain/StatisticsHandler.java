/*
 * Measures and logs every API call made through the wrapped handler. Before the call it resolves
 * the API's log level, starts an ApiLog when that level asks for one, and starts a histogram
 * timer. After the call, in finally, it stops the timer, feeds StatisticsUtil, closes the log and
 * records an API_INVOKE trace. All of this happens even when the call throws, with a null response
 * in that case.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDHistogram;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.ApiLog;
import kd.bos.open.v3.core.service.statistics.StatisticsUtil;
import kd.bos.open.v3.core.util.RestApiLogUtil;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;

public class StatisticsHandler implements ApiInvocationHandler {
	private ApiInvocationHandler apiInvocationHandler;
	private static Log logger = LogFactory.getLog(StatisticsHandler.class);

	/**
	 * 接口总耗时的监控桶
	 */
	public static final KDHistogram totalCostCountKDHistogram = KDHistogram.build("rest_api_total_cost",
			"rest_api_total_cost", new double[]{0.5, 1, 5, 10, 30, 60});

	public StatisticsHandler(ApiInvocationHandler apiInvocationHandler) {
		this.apiInvocationHandler = apiInvocationHandler;
	}

	@Override
	public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head) {
		RestApiResponse<Object> response = null;
	    long startTime = System.currentTimeMillis();
	    // log stays null when logging is off, and endRecordLog is still called with it.
	    ApiLog log = null;
	    // restApi is dereferenced here, so this handler needs a non-null API even though the
	    // metrics method below tolerates null.
	    String logLevel = getLogLevel(restApi.getLogLevel());
	    if (RestApiLogUtil.needRecordLog(logLevel)) {
		    log = RestApiLogUtil.startRecordLog(restApi, relativePath, path, query, body, head, logLevel, startTime);
		}
	    KDHistogram.Timer timer = totalCostCountKDHistogram.startTimer();
		try {
			response = apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
			return response;
		} finally {
			timer.observeDuration();
			long endTime = System.currentTimeMillis();
			StatisticsUtil.record(restApi, response, startTime, endTime);
			// Log failures are caught and logged so they cannot replace the API's response or its
			// original exception.
			try {
                RestApiLogUtil.endRecordLog(log, response, endTime);
            } catch (Throwable t) {
                logger.error("An exception occurred while recording API v3 logs.", t);
            }
			// V3 的 api_invoke 打点，复用刚取到的 response。
			reportApiInvokeMetrics(restApi, relativePath, response, startTime, endTime);
		}
	}

	/**
	 * 上报单次 API 调用打点。
	 * bizOpNumber 拼成 API_INVOKE.getNumber() + "_" + appId + "_" + apiNumber（小写，缺失时为 unknown）。
	 */
	private void reportApiInvokeMetrics(AbstractRestApi restApi, String relativePath, RestApiResponse<Object> response,
			long startTime, long endTime) {
		// Every label is forced to be non-null, with empty strings for missing values. status is
		// the numeric HTTP status, or empty when the call threw.
		String apiNumber = restApi != null ? restApi.getNumber() : "";
		HttpMethod method = restApi != null ? restApi.getHttpMethod() : null;
		String entityNumber = restApi != null ? restApi.getEntityNumber() : "";
		String version = restApi != null ? restApi.getVersion() : "";
		String thirdAppId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : "";
		String status = (response != null && response.getStatus() != null)
				? String.valueOf(response.getStatus().getValue()) : "";
		Map<String, String> labels = new HashMap<>();
		labels.put("apiNumber", apiNumber != null ? apiNumber : "");
		labels.put("thirdAppId", thirdAppId != null ? thirdAppId : "");
		labels.put("httpMethod", method != null ? method.name() : "");
		labels.put("path", relativePath != null ? relativePath : "");
		labels.put("status", status);
		labels.put("entityNumber", entityNumber != null ? entityNumber : "");
		labels.put("version", version != null ? version : "");
		labels.put("operationType", (restApi != null && restApi.getOperationType() != null)
				? restApi.getOperationType().name() : "");
		labels.put("appId", (restApi != null && restApi.getAppId() != null) ? restApi.getAppId() : "");
		// Example: appId "BosApp" and number "SaveBill" give the API_INVOKE number followed by
		// "_bosapp_savebill". A missing appId or an empty number becomes "unknown".
		String appIdLower = (restApi != null && restApi.getAppId() != null) ? restApi.getAppId().toLowerCase() : "unknown";
		String apiNumLower = (apiNumber != null && !apiNumber.isEmpty()) ? apiNumber.toLowerCase() : "unknown";
		labels.put("bizOpNumber", OpenTracePoint.API_INVOKE.getNumber() + "_" + appIdLower + "_" + apiNumLower);

		long cost = endTime - startTime;
		OpenTraceHelper.record(OpenTracePoint.API_INVOKE, labels, cost);
	}

	/**
	 * 获取日志记录级别，如果restApi上为 default 则获取全局默认参数；否则使用restApi上的日志记录级别
	 */
	private static String getLogLevel(String apiLoglevel) {
		// Only the literal "default" is replaced, by the api_log_level system parameter with
		// "summary" passed as its fallback. Any other value, null included, is returned unchanged.
		if ("default".equals(apiLoglevel)) {
			return OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");
		} else {
			return apiLoglevel;
		}
	}
}
