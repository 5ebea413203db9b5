/*
 * Stand-in for the platform's governance settings: the breaker.enable system property.
 */
package kd.bos.govern;

public class GovernConfigs {

	public static boolean getBreakerEnable() {
		return Boolean.getBoolean("breaker.enable");
	}
}
