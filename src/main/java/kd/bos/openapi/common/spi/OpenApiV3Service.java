/*
 * The V3 REST API definitions and which third-party apps may call them.
 */
package kd.bos.openapi.common.spi;

import java.util.List;

import kd.bos.open.v3.core.model.api.AbstractRestApi;

public interface OpenApiV3Service {

	List<? extends AbstractRestApi> getRestApis();

	/**
	 * Throws a 403 RestApiException unless the current request's third-party app may call the API.
	 */
	void checkThirdAppAuthorization(long apiId);
}
