/*
 * The open API's system parameters.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiDataService {

	String getSysParameter(String name, String defaultValue);
}
