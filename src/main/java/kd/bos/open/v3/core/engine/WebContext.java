/*
 * Reads a V3 request, its query parameters, headers and JSON body, and writes the JSON response
 * {status, message, data} with the response's status code.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.cache.RestApiUtil;

public class WebContext {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public WebContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Read from the query string alone, so that a form body is left for getRequestBody.
	 */
	public Map<String, Object> getQueryParams() {
		Map<String, Object> params = new LinkedHashMap<>();
		String query = request.getQueryString();
		for (String pair : query != null ? query.split("&") : new String[0]) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public Map<String, Object> getRequestHeaders() {
		Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String name : Collections.list(request.getHeaderNames())) {
			headers.put(name, request.getHeader(name));
		}
		return headers;
	}

	/**
	 * A JSON body as maps, lists and values; any other text as it is; an empty body as null.
	 */
	public Object getRequestBody() throws IOException {
		String text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (text.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(text, Object.class);
		} catch (JsonProcessingException e) {
			return text;
		}
	}

	public void writeResponse(RestApiResponse<Object> restApiResponse) throws IOException {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("status", restApiResponse.getStatus().getValue());
		json.put("message", restApiResponse.getMessage());
		json.put("data", restApiResponse.getData());
		response.setStatus(restApiResponse.getStatus().getValue());
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(MAPPER.writeValueAsBytes(json));
	}

	public void writeException(Throwable e) throws IOException {
		writeResponse(RestApiUtil.buildResponse(e, getRequestHeaders()));
	}
}
