/*
 * Hands out the open API's data services, all read from openapi-v3.json.
 */
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {

	private static final JsonOpenApiDataService SERVICE = new JsonOpenApiDataService("/openapi-v3.json");

	public static OpenApiDataService getOpenApiDataService() {
		return SERVICE;
	}

	public static OpenApiV3Service getOpenApiV3Service() {
		return SERVICE;
	}
}
