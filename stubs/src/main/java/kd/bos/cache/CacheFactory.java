/*
 * Stand-in for the platform's distributed cache: in-memory regions in this JVM.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The policy argument is ignored here, and a region's cache is never removed.
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}
}
