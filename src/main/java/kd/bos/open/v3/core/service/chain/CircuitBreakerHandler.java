/*
 * Wraps the next ApiInvocationHandler with flow limiting applied before the call. A gateway-wide
 * limiter is checked first. Then, inside a try, circuit breakers are started for the tenant, the
 * third-party app and the specific API; they stay open while the wrapped handler runs and are
 * closed in finally whatever the outcome. Every rejection, at the gateway or at a breaker, first
 * emits an API_RATELIMIT metric tagged with its limit type and is then thrown on.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.govern.GovernConfigs;
import kd.bos.limiter.GatewayLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTraceLabels;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.OpenSysParamUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 在调用 restApi 之前按网关、租户、应用、API 维度进行限流熔断。
 */
public class CircuitBreakerHandler implements ApiInvocationHandler {
	private static Log logger = LogFactory.getLog(CircuitBreakerHandler.class);
	private ApiInvocationHandler apiInvocationHandler;

	public CircuitBreakerHandler(ApiInvocationHandler apiInvocationHandler) {
		this.apiInvocationHandler = apiInvocationHandler;
	}

	@Override
	public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head) {
		// Runs outside the try because no breaker has been started yet, so a gateway rejection
		// throws 429 before any breaker exists.
		checkGatewayLimit();
		Circuitbreaker tenantCircuitBreaker = null;
		Circuitbreaker appCircuitBreaker = null;
		Circuitbreaker apiCircuitBreaker = null;
		try {
			RequestContext ctx = RequestContext.get();
			// The tenant breaker depends on a per-tenant switch, while the app and API breakers
			// depend together on the global breaker flag. If a later breaker throws while
			// starting, the earlier ones are still closed by the finally block.
			if (OpenSysParamUtil.needCheckTenantFlowLimit(ctx.getTenantId())) {
				String tenantResId = ApiDataUtil.getTenantResLimitResId(ctx.getTenantId(), ctx.getAccountId());
				tenantCircuitBreaker = newCircuitBreakerWithMetrics(tenantResId, "tenant");
			}
			if (needCheckAppOrApiFlowLimit()) {
				String appResId = ApiDataUtil.getThirdResLimitResId(ctx.getAccountId(), ctx.getApi3rdAppId());
				appCircuitBreaker = newCircuitBreakerWithMetrics(appResId, "app");
				String apiResId = ApiDataUtil.getRestApiResLimitResId(ctx.getAccountId(), String.valueOf(restApi.getResourcePk()));
				apiCircuitBreaker = newCircuitBreakerWithMetrics(apiResId, "api");
			}
			return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
		} finally {
			IOUtil.closeQuietly(tenantCircuitBreaker);
			IOUtil.closeQuietly(appCircuitBreaker);
			IOUtil.closeQuietly(apiCircuitBreaker);
		}
	}

	private Circuitbreaker newCircuitBreaker(String resName) {
		// All breakers share the WebRequest/OpenApi group and differ only by the resource name
		// built from tenant, account, app or API ids. begin is the call that throws when that
		// resource is over its limit.
		return CircuitbreakerFactory.get("WebRequest", "OpenApi").withName(resName).begin();
	}

	/** 
	 * 创建熔断器，触发限流时打一条 API_RATELIMIT 打点（限流类型：tenant/app/api）。
	 */
	private Circuitbreaker newCircuitBreakerWithMetrics(String resName, String limitType) {
		// Only a RuntimeException is caught, and it is rethrown unchanged after the metric, so
		// callers see the breaker's own exception.
		try {
			return newCircuitBreaker(resName);
		} catch (RuntimeException e) {
			reportRateLimitMetrics(limitType, resName);
			throw e;
		}
	}



	private void checkGatewayLimit() {
		if (needCheckGatewayFlowLimit()) {
			if (!GatewayLimiter.isAllowed()) {
				// 网关限流：限流类型为 gateway，资源名为 apiGateway。
				reportRateLimitMetrics("gateway", "apiGateway");
				throw new RestApiException("Too many request, Flow Limit is exceed.", HttpStatusCode.TOO_MANY_REQUESTS);
			}
		}
	}

	// 触发限流时打一条 API_RATELIMIT 打点。
	private void reportRateLimitMetrics(String limitType, String resName) {
		RequestContext requestCtx = RequestContext.get();
		String appId = requestCtx != null ? requestCtx.getApi3rdAppId() : "";
		OpenTraceHelper.metrics(OpenTracePoint.API_RATELIMIT,
				OpenTraceLabels.rateLimit(appId, resName, limitType, "v3"));
	}

	/**
	 * 网关限流，是否需要检查,默认不做网关的限流
	 */
	private boolean needCheckGatewayFlowLimit() {
		// The per-tenant limiter.apiGateway.maxCount setting turns the gateway check on only when
		// it is a positive whole number. The default "-1" fails isDigits, "0" parses but is not
		// above zero, and "200" enables the check.
		String gatewayFlowLimit = McConfigUtil.getPropertyByTenantWithDefault(RequestContext.get().getTenantId(),
				"limiter.apiGateway.maxCount", "-1");
		return NumberUtils.isDigits(gatewayFlowLimit) && Integer.parseInt(gatewayFlowLimit) > 0;
	}

	private boolean needCheckAppOrApiFlowLimit() {
		return GovernConfigs.getBreakerEnable();
	}
}
