/*
 * Stand-in for the platform's request context: who the current request runs for, per thread.
 * RequestContextFilter sets it from the request's headers.
 */
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String tenantId;
	private final String accountId;
	private final String api3rdAppId;

	public RequestContext(String tenantId, String accountId, String api3rdAppId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.api3rdAppId = api3rdAppId;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getApi3rdAppId() {
		return api3rdAppId;
	}
}
