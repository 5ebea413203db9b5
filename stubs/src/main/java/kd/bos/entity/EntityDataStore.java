/*
 * Plain stand-in for the platform's business data: the records of each entity in memory, keyed by
 * an id taken from a counter.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EntityDataStore {

	private static final Map<String, Map<String, Map<String, Object>>> ENTITIES = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong();

	private static Map<String, Map<String, Object>> records(String entity) {
		return ENTITIES.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
	}

	public static Map<String, Object> load(String entity, String id) {
		return records(entity).get(id);
	}

	public static Collection<Map<String, Object>> loadAll(String entity) {
		return records(entity).values();
	}

	/**
	 * Stores the record under the given id, or under a new one when the id is null.
	 */
	public static Map<String, Object> save(String entity, Object id, Map<String, Object> record) {
		record.put("id", id != null ? id : IDS.incrementAndGet());
		records(entity).put(String.valueOf(record.get("id")), record);
		return record;
	}

	public static Map<String, Object> delete(String entity, String id) {
		return records(entity).remove(id);
	}
}
