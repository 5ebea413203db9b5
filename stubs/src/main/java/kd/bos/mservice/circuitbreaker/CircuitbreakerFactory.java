/*
 * Stand-in for the platform's circuit breaker factory: see Circuitbreaker.
 */
package kd.bos.mservice.circuitbreaker;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {

	public static Circuitbreaker get(String group, String type) {
		return new Circuitbreaker();
	}
}
