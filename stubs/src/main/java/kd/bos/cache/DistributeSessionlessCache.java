/*
 * Stand-in for one region of the platform's distributed cache: entries in memory, each gone once
 * its timeout has passed.
 */
package kd.bos.cache;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final Map<String, Map.Entry<String, Long>> entries = new ConcurrentHashMap<>();

	public boolean contains(String key) {
		Map.Entry<String, Long> entry = entries.get(key);
		if (entry != null && entry.getValue() <= System.currentTimeMillis()) {
			entries.remove(key, entry);
			return false;
		}
		return entry != null;
	}

	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new SimpleImmutableEntry<>(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
	}
}
