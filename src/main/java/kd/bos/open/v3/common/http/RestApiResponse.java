/*
 * What a V3 REST API answers: an HTTP status, a message and the data.
 */
package kd.bos.open.v3.common.http;

public class RestApiResponse<T> {

	private final HttpStatusCode status;
	private final String message;
	private final T data;

	public RestApiResponse(HttpStatusCode status, String message, T data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public HttpStatusCode getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
}
