/*
 * Stand-in for the platform's cache availability policy: the in-memory cache has no replicas, so
 * the options are taken and not used.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean... options) {
	}
}
