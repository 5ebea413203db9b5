/*
 * The HTTP verbs a V3 REST API can be bound to.
 */
package kd.bos.open.v3.common.http;

public enum HttpMethod {
	GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE;

	public static HttpMethod get(String method) {
		return valueOf(method.toUpperCase());
	}
}
