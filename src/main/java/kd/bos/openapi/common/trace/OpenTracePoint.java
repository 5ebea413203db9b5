/*
 * The trace points of the open API; a point's number is its name in lower case.
 */
package kd.bos.openapi.common.trace;

public enum OpenTracePoint {
	V3_DISPATCH, API_RATELIMIT, API_ERROR, PREVENT_DUP, API_INVOKE, AUTH;

	public String getNumber() {
		return name().toLowerCase();
	}
}
