/*
 * Either passes each request through untouched or answers each request with a redirect to one
 * fixed URL, depending on whether the redirectUrl init parameter was set. When redirecting, the
 * chain is not continued, so no later filter or servlet sees the request.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RedirectFilter implements Filter {
	
	private final static String REDIRECTURL_PARAM = "redirectUrl";
	
	private static Log log = LogFactory.getLog(RedirectFilter.class);
	
	private String redirectUrl;

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Redirects are disabled when no url is configured
		if (redirectUrl == null) {
			chain.doFilter(request, response);
			return;
		}
		log.info("Set httpResponse.sendRedirect to " + redirectUrl);
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// sendRedirect commits the response, and nothing else is written to it afterwards.
		httpResponse.sendRedirect(redirectUrl);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		// getInitParameter returns null when the parameter is absent, which doFilter takes as the
		// signal to pass requests through.
		this.redirectUrl = fConfig.getInitParameter(REDIRECTURL_PARAM);
		
		if (redirectUrl == null) {
			log.warn("Config parameter '" + REDIRECTURL_PARAM + "' did not contain any value. Redirects disabled.");
		} else {
			log.info("Redirect responses to " + redirectUrl);
		}
	}

}
