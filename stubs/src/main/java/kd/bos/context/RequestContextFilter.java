/*
 * Plain stand-in for the platform's sign-in: it checks nothing and takes the tenant, account and
 * third-party app of the request from the X-Tenant-Id, X-Account-Id and X-App-Id headers into the
 * RequestContext, which it clears after the request.
 */
package kd.bos.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestContextFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		RequestContext.set(new RequestContext(req.getHeader("X-Tenant-Id"), req.getHeader("X-Account-Id"),
				req.getHeader("X-App-Id")));
		try {
			chain.doFilter(request, response);
		} finally {
			RequestContext.set(null);
		}
	}
}
