/*
 * Stand-in for the platform's gateway limiter: allows at most limiter.apiGateway.maxCount (a system
 * property) calls in each second across the whole gateway; none set means no limit.
 */
package kd.bos.limiter;

public class GatewayLimiter {

	private static long second;
	private static int count;

	public static synchronized boolean isAllowed() {
		int maxCount = Integer.getInteger("limiter.apiGateway.maxCount", -1);
		long now = System.currentTimeMillis() / 1000;
		if (now != second) {
			second = now;
			count = 0;
		}
		return maxCount <= 0 || ++count <= maxCount;
	}
}
