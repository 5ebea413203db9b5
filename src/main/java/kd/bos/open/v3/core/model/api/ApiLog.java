/*
 * What one API log holds from the start of a call: the API, the request and the log level.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Map;

public class ApiLog {

	public final AbstractRestApi restApi;
	public final String relativePath;
	public final Map<String, Object> query;
	public final Object body;
	public final Map<String, Object> head;
	public final String logLevel;
	public final long startTime;

	public ApiLog(AbstractRestApi restApi, String relativePath, Map<String, Object> query, Object body,
			Map<String, Object> head, String logLevel, long startTime) {
		this.restApi = restApi;
		this.relativePath = relativePath;
		this.query = query;
		this.body = body;
		this.head = head;
		this.logLevel = logLevel;
		this.startTime = startTime;
	}
}
