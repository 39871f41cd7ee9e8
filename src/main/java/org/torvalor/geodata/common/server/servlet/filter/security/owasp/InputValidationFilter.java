/*
 * Passes each HTTP request down the chain wrapped in an InputValidationRequestWrapper, so
 * downstream code reads canonicalized headers and parameters. An ESAPI IntrusionException that
 * escapes the chain is turned into a 403. Non-HTTP requests go on unwrapped.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.owasp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.EncoderUtil;
import org.owasp.esapi.errors.IntrusionException;

public class InputValidationFilter implements Filter
{
	private static final Log LOG = LogFactory.getLog(InputValidationFilter.class);

	private ServletContext m_ctx = null;

	private String m_filterName = null;

	public InputValidationFilter()
	{
	}

	@Override
	public void init(FilterConfig inConfig) throws ServletException
	{
		m_filterName = inConfig.getFilterName();
		if (m_filterName == null)
		{
			m_filterName = "InputValidationFilter";
		}

		LOG.info("*************** Start Initialize " + m_filterName + " ***************");

		m_ctx = inConfig.getServletContext();

		if (m_ctx == null)
		{
			String msg = "Servlet context was null during initalize of " + m_filterName;
			LOG.fatal(msg);
			throw new ServletException(msg);
		}

		// Ensure encoder exists
		if (EncoderUtil.getEncoder(m_ctx) == null)
		{
			String msg = "No IEncoder interface available in servlet context. This" +
					" filter requires the IEncoder interface to be present in servlet context.";
            LOG.fatal(msg);
            throw new ServletException(msg);
		}

		LOG.info("*************** Done Initialize " + m_filterName + " ***************");
	}

	@Override
	public void destroy()
	{
		m_ctx = null;
	}

	@Override
	public void doFilter(ServletRequest inReq, ServletResponse inRes,
		FilterChain inFilterChain) throws IOException, ServletException
	{
		// Ignore if not a http request
		if (inReq instanceof HttpServletRequest == false)
		{
			// Continue down filter chain
			inFilterChain.doFilter(inReq, inRes);
			return;
		}

		HttpServletRequest hrequest = (HttpServletRequest)inReq;
		HttpServletResponse hresponse = (HttpServletResponse)inRes;

		// A new wrapper is made per request and holds only that request and the shared context.
		InputValidationRequestWrapper requestWrapper =
			new InputValidationRequestWrapper(hrequest, m_ctx);

		try
		{
			inFilterChain.doFilter(requestWrapper, hresponse);
		}
		catch (IntrusionException e)
		{
			StringBuilder buf = new StringBuilder();
			buf.append(m_filterName);
			buf.append(" detected an intrusion attempt. Msg: " + e.getLogMessage());

			LOG.warn(buf.toString(), e);
			// The exception's log message goes to the server log, while its user message is what
			// is passed to sendError. Exceptions of other types propagate unchanged.
			hresponse.sendError(HttpServletResponse.SC_FORBIDDEN, e.getUserMessage());
			hresponse.flushBuffer();

			return;
		}
	}
}
