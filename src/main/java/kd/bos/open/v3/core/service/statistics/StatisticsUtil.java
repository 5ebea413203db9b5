/*
 * Running statistics per API: calls, failures (no response, or a status of 400 and above) and total
 * cost, logged after each call.
 */
package kd.bos.open.v3.core.service.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;

public class StatisticsUtil {

	private static Log logger = LogFactory.getLog(StatisticsUtil.class);
	/** API number -> {calls, failures, total cost in ms} */
	private static final Map<String, long[]> STATISTICS = new ConcurrentHashMap<>();

	public static void record(AbstractRestApi restApi, RestApiResponse<Object> response, long startTime, long endTime) {
		long[] counts = STATISTICS.computeIfAbsent(restApi.getNumber(), k -> new long[3]);
		synchronized (counts) {
			counts[0]++;
			if (response == null || response.getStatus().getValue() >= 400) {
				counts[1]++;
			}
			counts[2] += endTime - startTime;
			logger.info("api statistics: number=" + restApi.getNumber() + ", calls=" + counts[0] + ", failures="
					+ counts[1] + ", totalCost=" + counts[2] + "ms");
		}
	}
}
