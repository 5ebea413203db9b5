package kd.bos.openapi.common.util;

public class McConfigUtil {

	/**
	 * The setting <key>.<tenantId> when set, else <key>, else the default; settings are system
	 * properties.
	 */
	public static String getPropertyByTenantWithDefault(String tenantId, String key, String defaultValue) {
		return System.getProperty(key + "." + tenantId, System.getProperty(key, defaultValue));
	}
}
