/*
 * The HTTP status codes the V3 gateway answers with.
 */
package kd.bos.open.v3.common.http;

public enum HttpStatusCode {
	OK(200), BAD_REQUEST(400), FORBIDDEN(403), NOT_FOUND(404), CONFLICT(409), TOO_MANY_REQUESTS(429),
	INTERNAL_SERVER_ERROR(500);

	private final int value;

	HttpStatusCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
