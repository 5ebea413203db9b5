/*
 * Stand-in for the platform's circuit breaker: a limit on the calls running at once for one
 * resource name, read from the system property breaker.maxConcurrent.<name> (none set means no
 * limit). begin throws past the limit; close releases what begin took.
 */
package kd.bos.mservice.spi.circuitbreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Circuitbreaker implements AutoCloseable {

	private static final Map<String, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

	private String name;
	private AtomicInteger running;

	public Circuitbreaker withName(String name) {
		this.name = name;
		return this;
	}

	public Circuitbreaker begin() {
		int maxConcurrent = Integer.getInteger("breaker.maxConcurrent." + name, Integer.MAX_VALUE);
		AtomicInteger counter = RUNNING.computeIfAbsent(name, k -> new AtomicInteger());
		if (counter.incrementAndGet() > maxConcurrent) {
			counter.decrementAndGet();
			throw new IllegalStateException("Circuit breaker " + name + " is open: more than " + maxConcurrent + " concurrent calls.");
		}
		running = counter;
		return this;
	}

	@Override
	public void close() {
		if (running != null) {
			running.decrementAndGet();
			running = null;
		}
	}
}
