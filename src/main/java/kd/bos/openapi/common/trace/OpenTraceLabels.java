/*
 * The labels of the open API's metrics.
 */
package kd.bos.openapi.common.trace;

import java.util.HashMap;
import java.util.Map;

public class OpenTraceLabels {

	/**
	 * For example app crm-sync, resource api_a1_3 and type api give the labels the rate-limit
	 * metrics print.
	 */
	public static Map<String, String> rateLimit(String appId, String resName, String limitType, String version) {
		return labels("appId", appId, "resName", resName, "limitType", limitType, "version", version);
	}

	public static Map<String, String> preventDup(String appId, String apiId, String version, String source) {
		return labels("appId", appId, "apiId", apiId, "version", version, "source", source);
	}

	/**
	 * Arguments alternate name, value; a HashMap keeps no order, so labels may print in any order,
	 * and an odd count throws at the last name.
	 */
	private static Map<String, String> labels(String... namesAndValues) {
		Map<String, String> labels = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			labels.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return labels;
	}
}
