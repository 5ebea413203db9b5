/*
 * An error of a V3 REST call that carries the HTTP status it is answered with.
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {

	private final HttpStatusCode statusCode;

	public RestApiException(String message, HttpStatusCode statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public RestApiException(Throwable cause, HttpStatusCode statusCode) {
		super(cause);
		this.statusCode = statusCode;
	}

	public HttpStatusCode getStatusCode() {
		return statusCode;
	}
}
