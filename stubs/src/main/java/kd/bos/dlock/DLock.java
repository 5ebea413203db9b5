/*
 * Stand-in for the platform's distributed lock: one lock per name within this JVM.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * fastMode changes nothing; close releases one hold, and only when this thread holds the lock.
 */
public class DLock implements AutoCloseable {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock create(String name) {
		return new DLock(LOCKS.computeIfAbsent(name, k -> new ReentrantLock()));
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock(long millis) {
		try {
			return lock.tryLock(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public void close() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
