/*
 * Checks requests that belong to an existing session against a CSRF manager stored in the servlet
 * context, rejecting failed checks with 403 and refreshing tokens after the rest of the chain has
 * run. init confirms that the context and the manager are present and fails startup otherwise.
 * doFilter looks the manager up again for each request. Requests without a session pass straight
 * through, with no verification and no token update.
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
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFException;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFUtil;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.ICSRFManager;

public class CSRFFilter implements Filter
{
	private static final Log LOG = LogFactory.getLog(CSRFFilter.class);

	private String m_filterName = null;

	private ServletContext m_servletContext = null;

	public CSRFFilter()
	{
	}

	@Override
	public void init(FilterConfig inFilterConfig) throws ServletException
	{
		m_filterName = inFilterConfig.getFilterName();
		// Replaces a null, blank or "@"-prefixed filter name with a default, using the test in
		// isValidInitParam.
		if (isValidInitParam(m_filterName) == false)
		{
			m_filterName = "CSRFFilter";
		}

		LOG.info("***************** Start Initialize " + m_filterName + "****************");

		m_servletContext = inFilterConfig.getServletContext();
		if (m_servletContext == null)
		{
			String msg = m_filterName + ". Servlet context is null, unable to continue init.";
			LOG.fatal(msg);
			throw new ServletException(msg);
		}

		// Ensure a CSRF manager is available in the servlet context
		ICSRFManager csrfManager = CSRFUtil.getCSRFManager(m_servletContext);
		if (csrfManager == null)
		{
			String msg = m_filterName +
				". No ICSRFManager interface in servlet context. This filter requires an ICSRFManager to be functional.";
			LOG.fatal(msg);
			throw new ServletException(msg);
		}

		LOG.info("***************** Done Initialize " + m_filterName + "****************");
	}

	@Override
	public void destroy()
	{
		if (m_servletContext != null)
		{
			m_servletContext = null;
		}
	}

	@Override
	public void doFilter(ServletRequest inRequest,
		ServletResponse inResponse, FilterChain inChain)
		throws IOException, ServletException
	{
		// The casts are unchecked, so this filter expects HTTP requests and responses.
		HttpServletRequest req = (HttpServletRequest)inRequest;
		HttpServletResponse res = (HttpServletResponse)inResponse;

		// If no session then skip. Note, must use getSession(false) to avoid creating the session
		if (req.getSession(false) == null)
		{
			if (LOG.isTraceEnabled() == true)
			{
				StringBuilder trace = new StringBuilder(m_filterName);
				trace.append(". No session, SKIPPED Verify request: ");
				trace.append(req.getMethod());
				trace.append(" ");
				trace.append(req.getRequestURI());
				LOG.trace(trace.toString());
			}

			inChain.doFilter(req, res);
			return;
		}
		else
		{
			if (LOG.isTraceEnabled() == true)
			{
				StringBuilder trace = new StringBuilder(m_filterName);
				trace.append(". Verify request: ");
				trace.append(req.getMethod());
				trace.append(" ");
				trace.append(req.getRequestURI());
				LOG.trace(trace.toString());
			}
		}

		// Obtain the CSRF manager and verify the request. A failed verification sends a 403 error
		ICSRFManager csrfManager = CSRFUtil.getCSRFManager(m_servletContext);
		if (csrfManager == null)
		{
			String msg = m_filterName +
				". No ICSRFManager interface in servlet context. This filter requires an ICSRFManager to be functional.";
			LOG.fatal(msg);
			throw new ServletException(msg);
		}

		try
		{
			// A CSRFException from verifyRequest is the failure signal handled here. On that path
			// neither the chain nor updateTokens runs.
			csrfManager.verifyRequest(req);
		}
		catch (CSRFException e)
		{
			StringBuilder error = new StringBuilder(m_filterName);
			error.append("CSRFException verifying request: ");
			error.append(req.getMethod());
			error.append(" ");
			error.append(req.getRequestURI());
			error.append(" Msg: ");
			error.append(e.getMessage());
			LOG.warn(error.toString(), e);

			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			res.flushBuffer();
			return;
		}

		inChain.doFilter(req, res);

		// Runs only after the chain returns normally, so an exception from downstream skips the
		// token update.
		csrfManager.updateTokens(req, res);
	}

	protected boolean isValidInitParam(String inValue)
	{
		boolean isValid = false;

		if (inValue != null && inValue.trim().length() > 0
				&& inValue.startsWith("@") == false)
		{
			isValid = true;
		}

		return isValid;
	}
}
