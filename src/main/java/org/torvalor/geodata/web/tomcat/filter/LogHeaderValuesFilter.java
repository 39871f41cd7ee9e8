/*
 * Writes each header name of the request, with the value returned by getHeader, to the info log
 * between start and end markers, then passes the same request on down the chain. Because it reads
 * through the request object it receives, it logs whatever view an earlier wrapper presents rather
 * than the raw headers.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Log all header names and values in the request
 *
 */
public class LogHeaderValuesFilter implements Filter {

	private Log log = LogFactory.getLog(LogHeaderValuesFilter.class);
	
	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		
		@SuppressWarnings("unchecked")
		Enumeration<String> headerNames = httpRequest.getHeaderNames();
		
		log.info("== START Header Dump ==");
		
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// Only the value getHeader returns is logged for each name, so further values of a
			// repeated header are not shown.
			log.info(headerName + " = " + httpRequest.getHeader(headerName));
		}
		
		log.info("== END Header Dump ==");
		
		chain.doFilter(request, response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		// Do nothing
	}

}
