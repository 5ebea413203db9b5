/*
 * API logs by log level: "summary" writes one line per call with the API number, method, path,
 * status and cost; "detail" adds the query, headers, body and response data; "none" writes none.
 */
package kd.bos.open.v3.core.util;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.ApiLog;

public class RestApiLogUtil {

	private static Log logger = LogFactory.getLog(RestApiLogUtil.class);

	public static boolean needRecordLog(String logLevel) {
		return "summary".equals(logLevel) || "detail".equals(logLevel);
	}

	public static ApiLog startRecordLog(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head, String logLevel, long startTime) {
		return new ApiLog(restApi, relativePath, query, body, head, logLevel, startTime);
	}

	public static void endRecordLog(ApiLog log, RestApiResponse<Object> response, long endTime) {
		if (log == null) {
			return;
		}
		String line = "api log: number=" + log.restApi.getNumber() + ", method=" + log.restApi.getHttpMethod()
				+ ", path=" + log.relativePath + ", status=" + (response != null ? response.getStatus().getValue() : "error")
				+ ", cost=" + (endTime - log.startTime) + "ms";
		if ("detail".equals(log.logLevel)) {
			line += ", query=" + log.query + ", headers=" + log.head + ", body=" + log.body + ", data="
					+ (response != null ? response.getData() : null);
		}
		logger.info(line);
	}
}
