/*
 * The resource names that flow limits are kept under.
 */
package kd.bos.openapi.common.util;

public class ApiDataUtil {

	/**
	 * Each id is a prefix and two parts joined by underscores; the prefix keeps tenant, app and
	 * API ids apart.
	 */
	public static String getTenantResLimitResId(String tenantId, String accountId) {
		return "tenant_" + tenantId + "_" + accountId;
	}

	public static String getThirdResLimitResId(String accountId, String appId) {
		return "app_" + accountId + "_" + appId;
	}

	/**
	 * Account a1 and API 3 give "api_a1_3".
	 */
	public static String getRestApiResLimitResId(String accountId, String apiId) {
		return "api_" + accountId + "_" + apiId;
	}
}
