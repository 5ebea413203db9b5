/*
 * Rejects repeated requests that carry the same Idempotency-Key header for the same account and
 * API, before the next handler runs. A quick check against a per-account distributed cache throws
 * 409 on a hit. On a miss the key is checked again and stored under a distributed lock, so of two
 * concurrent requests with one key only one proceeds. The stored entry expires after the clamped
 * Idempotency-Timeout and is not removed when the wrapped call finishes or fails, so a retry with
 * the same key inside that window is refused.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTraceLabels;
import kd.bos.openapi.common.trace.OpenTracePoint;

public class PreventDuplicationHandler implements ApiInvocationHandler {

	private static final String PREFIX = "open_v3_ck_";

	private ApiInvocationHandler apiInvocationHandler;

	public PreventDuplicationHandler(ApiInvocationHandler apiInvocationHandler) {
		this.apiInvocationHandler = apiInvocationHandler;
	}

	@Override
	public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head) {
		checkDuplication(head, restApi);
		return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
	}

	private void checkDuplication(Map<String, Object> head, AbstractRestApi restApi) {
		// When the key lookup yields null, every check is skipped. Keys longer than 48 characters
		// get 400.
		String idempotencyKey = D.s(head.get("Idempotency-Key"));
		if (idempotencyKey != null) {
			if (idempotencyKey.length() > 48) {
				String msg = ResManager.loadKDString("请求头中的幂等值 %1$s 的字符长度范围为 [1, %2$d]", "PreventDuplicationHandler_2", "bos-open-v3-core", new Object[0]);
				throw new RestApiException(String.format(msg, "Idempotency-Key", 48), HttpStatusCode.BAD_REQUEST);
			}
			String accountId = RequestContext.get().getAccountId();
			// This first lookup runs without the lock, and only a hit here emits the PREVENT_DUP
			// metric. A conflict found later inside setKey throws 409 without it.
			if (keyIsExisted(accountId, restApi.getResourcePk(), idempotencyKey)) {
				// 防重拦截打点：第三方应用撞幂等属于可观测的拒绝/拦截事件，记录一条。
				String appId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : "";
				String apiId = restApi != null ? String.valueOf(restApi.getResourcePk()) : "";
				OpenTraceHelper.metrics(OpenTracePoint.PREVENT_DUP,
						OpenTraceLabels.preventDup(appId, apiId, "v3", "cache"));
				String msg = ResManager.loadKDString("请求已被处理，请勿重复提交。", "PreventDuplicationHandler_1", "bos-open-v3-core", new Object[0]);
				throw new RestApiException(msg, HttpStatusCode.CONFLICT);
			} else {
				int timeout = getTimeout(head);
				setKey(accountId, idempotencyKey, restApi.getResourcePk(), timeout);
			}
		}
	}

	/**
	 * Seconds the key is remembered: 60 when the header is absent, otherwise clamped to [5,
	 * 86400], so 2 becomes 5 and 100000 becomes 86400.
	 */
	private static int getTimeout(Map<String, Object> head) {
		Object o = head.get("Idempotency-Timeout");
		if (o == null) {
			return 60;
		} else {
			int timeout = D.i(o);
			return Math.min(Math.max(timeout, 5), 86400);
		}
	}


	private static void setKey(String accountId, String idempotencyKey, long apiId, int timeout) {
		// The lock name joins account, API id and key without separators. Waiting up to 5000 ms
		// and checking again inside the lock closes the gap between the unlocked check and the
		// put, and failing to get the lock is treated as a duplicate.
		try(DLock lock = DLock.create(accountId + apiId + idempotencyKey).fastMode()) {
			String msg = ResManager.loadKDString("请求已被处理，请勿重复提交。", "PreventDuplicationHandler_1", "bos-open-v3-core", new Object[0]);
			if (!lock.tryLock(5000L)) {
				throw new RestApiException(msg, HttpStatusCode.CONFLICT);
			}
			if (keyIsExisted(accountId, apiId, idempotencyKey)) {
				throw new RestApiException(msg, HttpStatusCode.CONFLICT);
			} else {
				putInCache(accountId, apiId, idempotencyKey, timeout);
			}
		}
	}

	private static DistributeSessionlessCache getCache(String accountId) {
		// Each account gets its own cache region, named with the prefix and account id. Entry keys
		// repeat the account and add the API id, so the same key used on different APIs does not
		// collide.
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PREFIX + accountId, new DistributeCacheHAPolicy(true, true));
	}

	private static String genCacheKey(String accountId, long apiId, String key) {
		return PREFIX + accountId + "_" + apiId + "_" + key;
	}

	private static boolean keyIsExisted(String accountId, long apiId, String key) {
		return getCache(accountId).contains(genCacheKey(accountId, apiId, key));
	}

	private static void putInCache(String accountId, long apiId, String key, int timeoutSeconds) {
		// The value records the put time and the timeout, but only the key's presence is ever
		// checked; the entry lives for timeoutSeconds.
		getCache(accountId).put(genCacheKey(accountId, apiId, key), System.currentTimeMillis() + "_" + timeoutSeconds, timeoutSeconds);
	}
}
