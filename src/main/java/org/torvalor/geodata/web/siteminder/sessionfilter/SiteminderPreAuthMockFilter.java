/*
 * Servlet filter that turns every init parameter into an injected header. At init it copies the
 * parameters into one table; each request is then wrapped with that table and passed down the
 * chain. No session cookie is given to the wrapper, so cookies pass through unchanged.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SiteminderPreAuthMockFilter implements Filter {
	private FilterConfig	 m_filterConfig = null;
	private Hashtable<String, String> m_headerNameValues = null;

	public void destroy() {
		m_filterConfig = null;
		m_headerNameValues = null;
	}

	public void doFilter(ServletRequest inRequest, ServletResponse inResponse, FilterChain inChain)
			throws IOException, ServletException {
		
		// The cast limits the filter to HTTP requests; the one table built in init is shared by
		// all requests and only read.
		HeaderInjectRequestWrapper requestWrapper = new HeaderInjectRequestWrapper((HttpServletRequest) inRequest,
				m_headerNameValues);
		
		inChain.doFilter(requestWrapper, inResponse);
	}

	public void init(FilterConfig inFilterConfig) throws ServletException {
		m_filterConfig = inFilterConfig;
		// Parameters with a null value are skipped, and each parameter name is used as the header
		// name exactly as spelled.
		m_headerNameValues = new Hashtable<String, String>();
		Enumeration<String> paramNames = m_filterConfig.getInitParameterNames();
		
		while (paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			if (paramName != null) {
				String paramValue = m_filterConfig.getInitParameter(paramName);
				if (paramValue != null) {
					m_headerNameValues.put(paramName, paramValue);
				}
			}
		}
	}


	public void setFilterConfig(FilterConfig inFilterConfig) {
		m_filterConfig = inFilterConfig;
	}

	public FilterConfig getFilterConfig() {
		return m_filterConfig;
	}

}
