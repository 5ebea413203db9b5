package kd.bos.openapi.common.util;

public class OpenSysParamUtil {

	/**
	 * Whether the tenant's flow limit is checked: the setting limiter.tenant.enable is "true".
	 */
	public static boolean needCheckTenantFlowLimit(String tenantId) {
		return "true".equals(McConfigUtil.getPropertyByTenantWithDefault(tenantId, "limiter.tenant.enable", "false"));
	}
}
