package com.velvalio.atlantic.fedlet.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks whether the requesting client supports HTTP cookies and fails if not.
 * <p>
 * If all goes fine, then this filter does nothing, else it redirects to a certain error page or, if
 * none is defined, sends a 400 status with a message explaining the lack of cookies support.
 * <p>
 * The configurable {@code noCookieSupportErrorPage} parameter defines the page to which the user
 * shall be redirected if his/her client does not support cookies. The page is specified as an
 * absolute path relative to the context root, e.g. if it is {@code /jsp/faces/no_cookies_error.jsf}
 * and your webapp is deployed as {@code http://demo.example/my-web-app}, then the full URL to
 * the error page is {@code http://demo.example/my-web-app/jsp/faces/no_cookies_error.jsf}.
 */
public class DetectMissingCookieSupportFilter implements Filter {
	/**
	 * Null when the filter has no such init parameter. In that case a 400 error is sent instead of
	 * a redirect.
	 */
	private String noCookieSupportErrorPage;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.noCookieSupportErrorPage = filterConfig
				.getInitParameter("noCookieSupportErrorPage");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpServletRequest request = (HttpServletRequest) servletRequest;

		// getCookies() returns null when the request carries no cookie at all. A request with at
		// least one cookie is passed on.
		if (request.getCookies() == null) {
			if (noCookieSupportErrorPage != null) {
				// The page must start with '/', because it is appended directly to the context
				// path: '/my-web-app' + '/jsp/faces/no_cookies_error.jsf'.
				response.sendRedirect(request.getServletContext().getContextPath() + noCookieSupportErrorPage);
			} else {
				// The chain is not continued, so the request ends here.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"Your browser does not support cookies. "
								+ "In order to use this website "
								+ "you will have to enable support for cookies in your browser.");
			}
		} else {
			// done for this filter, give the next filter the chance to continue the chain
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void destroy() {
	}

}
