/*
 * One V3 REST API as it is defined: its resource key, number, app, entity, version, the HTTP method
 * and path template it answers (such as /bd/customer/{id}), its operation and its log level.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Map;

import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.RestApiResponse;

public abstract class AbstractRestApi {

	private long resourcePk;
	private String number;
	private String appId;
	private String entityNumber;
	private String version;
	private HttpMethod httpMethod;
	private String path;
	private OperationType operationType;
	private String logLevel;

	public abstract RestApiResponse<Object> execute(String relativePath, Map<String, Object> path,
			Map<String, Object> query, Object body, Map<String, Object> head);

	public long getResourcePk() {
		return resourcePk;
	}

	public String getNumber() {
		return number;
	}

	public String getAppId() {
		return appId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getVersion() {
		return version;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public String getPath() {
		return path;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public String getLogLevel() {
		return logLevel;
	}
}
