/*
 * Receives every V3 REST request that reaches this servlet, whatever its HTTP verb, and sends it
 * down one doService path. doService wraps the request in a WebContext and extracts the method,
 * the path below the servlet mapping, the query parameters, the headers and the body. It hands
 * these by name to the RestApiService dispatch service, then writes the returned RestApiResponse,
 * or the caught error, back through the same WebContext. In a finally block each call is timed and
 * recorded under the V3_DISPATCH trace point, labelled with the method, the path, the outcome and
 * a bizOpNumber built from the method and a normalized path.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * BOS-REST-API-V3的Servlet, 用于把接收到的请求参数解析出来，并传给分发器分发。
 */

public class ApiDispatcherServlet extends HttpServlet {

	private static Log logger = LogFactory.getLog(ApiDispatcherServlet.class);


	/**
	 * HttpServlet's own service method has no handler for PATCH and would answer with an error, so
	 * PATCH goes straight to doService. Every other verb takes the standard route into the do*
	 * overrides below, and all of them also end in doService.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getMethod();
		if ("PATCH".equals(method)) {
			doService(req, resp);
		} else {
			super.service(req, resp);
		}
	}
	
    /**
     * HEAD, TRACE and OPTIONS are overridden as well, so they reach the dispatcher instead of
     * getting the container's default handling.
     */
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doService(req, resp);
    }

    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doService(req, resp);
    }

    /**
     * Any Throwable raised during dispatch becomes an error response through sendError. An
     * exception leaves this method only when writing that error response fails, and the finally
     * block still records the trace first.
     */
    private void doService(HttpServletRequest req, HttpServletResponse resp) {
	    long startTime = System.currentTimeMillis();
	    WebContext servletWrapper = new WebContext(req, resp);
        String rawMethod = req.getMethod();
        // These start as empty and "success" so the finally block has usable labels even when
        // reading the path fails early. status becomes the numeric HTTP status when the response
        // carries one, and "error" when anything throws.
        String pathInfo = "";
        String status = "success";
        try {
            HttpMethod httpMethod = HttpMethod.get(rawMethod);
            pathInfo = getRawPath(req);
            Map<String, Object> queryParams = servletWrapper.getQueryParams();
            Map<String, Object> reqHeaders = servletWrapper.getRequestHeaders();
            Object body = servletWrapper.getRequestBody();
            RestApiResponse<Object> restApiResponse = (RestApiResponse<Object>) DispatchServiceHelper.invokeService(
                        "kd.bos.openapi.servicehelper", "open", "RestApiService", "dispatch",
                        new Object[] {httpMethod, pathInfo, queryParams, body, reqHeaders, true});
            if (restApiResponse != null && restApiResponse.getStatus() != null) {
                status = String.valueOf(restApiResponse.getStatus().getValue());
            }
            servletWrapper.writeResponse(restApiResponse);
        } catch (Throwable e) {
	        status = "error";
            sendError(servletWrapper, e);
        } finally {
            long timespan = System.currentTimeMillis() - startTime;
            // V3 dispatch 打点：HTTP 框架级出入口，出错的请求（status="error"）也在这里记录。
            Map<String, String> labels = new HashMap<>();
            String httpMethodLabel = rawMethod != null ? rawMethod : "";
            String pathLabel = pathInfo != null ? pathInfo : "";
            labels.put("httpMethod", httpMethodLabel);
            labels.put("path", pathLabel);
            labels.put("status", status);
            labels.put("bizOpNumber", buildBizOpNumber(httpMethodLabel, pathLabel));
            OpenTraceHelper.record(OpenTracePoint.V3_DISPATCH, labels, timespan);
            logger.debug("openapi v3 dispatch start at " + startTime + ",complete cost : " + timespan + " ms.");
        }
    }

    /**
     * 构造 bizOpNumber：
     *   V3_DISPATCH.getNumber() + "_" + httpMethod + "_" + pathSegments
     */
    private String buildBizOpNumber(String httpMethod, String path) {
        // Example: method "POST" and path "/boscust/attachment/123" make normalizePath return
        // "_boscust_attachment_id". The leading underscore is dropped, giving the V3_DISPATCH
        // number followed by "_post_boscust_attachment_id". An empty path leaves a trailing
        // underscore after the method.
        String safeMethod = httpMethod == null ? "" : httpMethod.toLowerCase();
        String safePath = normalizePath(path);
        // path 形如 /boscust/attachment，normalizePath 会输出 _boscust_attachment；剥掉首个多余下划线
        if (safePath.startsWith("_")) {
            safePath = safePath.substring(1);
        }
        return OpenTracePoint.V3_DISPATCH.getNumber() + "_" + safeMethod + "_" + safePath;
    }

    /**
     * Splitting on "/" and skipping empty pieces means leading, trailing and doubled slashes add
     * nothing. Each remaining segment gets an underscore before it, and all-digit segments become
     * "id", so paths that differ only by numeric IDs share one label. The result always starts
     * with "_" unless it is empty.
     */
    private String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        String[] segments = path.split("/");
        StringBuilder sb = new StringBuilder(path.length());
        for (String seg : segments) {
            if (seg.isEmpty()) {
                continue;
            }
            sb.append('_');
            // 纯数字段落视为 ID，替换成 id
            sb.append(seg.chars().allMatch(Character::isDigit) ? "id" : seg);
        }
        return sb.toString();
    }

	private String getRawPath(HttpServletRequest req) {

        // Cuts the context path and servlet path off the request URI: context "/ierp", servlet
        // "/v3" and URI "/ierp/v3/app/save" give "/app/save". The URI is used undecoded and must
        // begin with that prefix.
        String prefixPath = req.getContextPath() + req.getServletPath();

        String requestURI = req.getRequestURI();
        
        return requestURI.substring(prefixPath.length());
    }

	private void sendError(WebContext servletWrapper, Throwable e) {
		// If writeException itself fails, both errors are logged and a 500 RestApiException is
		// thrown out to the caller of doService.
		try {
			servletWrapper.writeException(e);
		} catch (Throwable ex) {
			logger.error("orignal ex:" + e.getMessage() + ", but send error caught exception:", ex);
			throw new RestApiException(ex,HttpStatusCode.INTERNAL_SERVER_ERROR);
		}
	}

}
