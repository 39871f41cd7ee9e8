package org.torvalor.geodata.common.server.servlet.preauth;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointValidatorException;

/**
 * Abstract superclass for performing login/logout redirects by means of
 * simple 'bounce' servlets. Restricts target hosts by white list, so this 
 * cannot/must not be used as an open redirect service.
 * Provides support for restricting where redirects are allowed to be made to.
 */
public abstract class AbstractBounceServlet extends HttpServlet {
	private static final String INIT_PARAM_ALLOWED_TARGET_HOSTS = "target.hosts.allow";
	private static final String INIT_PARAM_TARGET_PARAMETER = "target.request.parameter";
	private static final String DEFAULT_REQUEST_PARAM_TARGET_URL = "targetUrl";
	
	private Log m_log = null;
	private String m_servletName = null;
	
	private RedirectTargetValidator m_targetValidator = null;
	private String m_targetUrlRequestParameter = null;
	
	/**
	 * Called from {@code doGet(HttpServletRequest, HttpServletResponse)}.
	 * @param req The request.
	 * @param resp The response.
	 * @throws ServletException on any error.
	 * @throws IOException - on IO error.
	 */
	protected abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException;
	
	/**
	 * Reads the allowed target hosts and the target request parameter from the init params
	 * and sets up the target validator.
	 */
	@SuppressWarnings("nls")
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		m_servletName = config.getServletName();
		if (m_servletName == null) {
			m_servletName = this.getClass().getSimpleName();
		}
				
		// Get and validate init params.
		String allowedHosts = config.getInitParameter(INIT_PARAM_ALLOWED_TARGET_HOSTS);
		// A value starting with "@" is treated as missing, the same as null or blank, so init
		// fails rather than running with it.
		if (allowedHosts == null 
			|| allowedHosts.trim().length() == 0
			|| allowedHosts.startsWith("@")) {
			StringBuilder errMsg = new StringBuilder("Missing required init-param: ");
			errMsg.append(INIT_PARAM_ALLOWED_TARGET_HOSTS);
			getLog().fatal(errMsg.toString());
			throw new ServletException(errMsg.toString());
		}
		// Entries are trimmed but not lower-cased, while the validator lower-cases the request
		// host before lookup, so only lower-case entries here can ever match.
		Set<String> allowedTargetHosts	= createSetFromCommaString(allowedHosts);
		
		// Init target validator.
		m_targetValidator = new RedirectTargetValidator();
		// Initialization fails if splitting left no host at all, e.g. " , ,"; the servlet then
		// never comes into service.
		try {
			m_targetValidator.initialize(allowedTargetHosts);
		} catch(EndpointValidatorException e) {
			getLog().fatal("Exception initializing target host validator.", e);
			throw new ServletException("Exception initializing target host validator.", e);
		}
		
		String targetParam = config.getInitParameter(INIT_PARAM_TARGET_PARAMETER);
		// Unlike the host list, a missing or "@"-prefixed parameter name is not an error; the
		// default "targetUrl" is used.
		if (targetParam == null
			|| targetParam.trim().length() == 0
			|| targetParam.startsWith("@")) {
			m_targetUrlRequestParameter = DEFAULT_REQUEST_PARAM_TARGET_URL;
		} else {
			m_targetUrlRequestParameter = targetParam;
		}
	}
	
	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        	throws ServletException, IOException {
		// Only GET is routed to processRequest; other methods keep the HttpServlet defaults.
		processRequest(req, resp);
	}
	
	/**
	 * Returns a set of strings built from the given list (comma separated) of strings.
	 * @param inAllowedTargetHosts String with the comma separated strings.
	 * @return Decoded set - never null, empty if the input was malformed.
	 */
	@SuppressWarnings("nls")
	protected Set<String> createSetFromCommaString(final String inAllowedTargetHosts) {
		Set<String> targetHostsSet = new HashSet<String>();
		
		//	Split comma separated values into set, skipping blank items.
		if (inAllowedTargetHosts != null 
			&& inAllowedTargetHosts.trim().length() > 0) {
			// For "a.se, ,b.se" the split gives three items; the blank middle one is dropped after
			// trimming, leaving {"a.se", "b.se"}. Duplicates collapse because the result is a set.
			String[] parts = inAllowedTargetHosts.split(",");
			if(parts != null && parts.length > 0) {
				for (int i = 0; i < parts.length; i++) {
					String endpointTmp = parts[i];
					if (endpointTmp != null) {
						String endpoint = endpointTmp.trim();
						if (endpoint.length() > 0) {
							targetHostsSet.add(endpoint);
						}
					}
				}
			}
		}
		
		return targetHostsSet;
	}
	
	/**
	 * Returns the request parameter holding the target URL information.
	 * @return Parameter to fetch from requests - never null.
	 */
	protected String getTargetUrlRequestParameter() {
		return m_targetUrlRequestParameter;
	}
	
	/**
	 * Returns the url value of the request target parameter, simply fetched from the request.
	 * @param inReq The request.
	 * @return The string value - might be null or empty.
	 * @throws ServletException on error.
	 */
	protected String getTargetUrlValue(final HttpServletRequest inReq) throws ServletException {
		String targetUrlParam = getTargetUrlRequestParameter();
		if (targetUrlParam != null 
			&& targetUrlParam.trim().length() > 0) {
			// Returns the first value if the parameter is repeated, and null when it is absent.
			return inReq.getParameter(targetUrlParam);
		} else {
			// Reached only if init did not run, since init always sets a non-blank parameter name.
			throw new ServletException("Not initialized properly."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks if target parameter is present in the request and that the value of the 
	 * parameter is a url to a valid target (valid locations are defined in the 
	 * 'allowed target hosts'.) Returns true if valid target, false if not.
	 * @param inReq The request.
	 * @return True if target is valid, false otherwise.
	 * @throws ServletException on error.
	 */
	protected boolean isTargetValid(final HttpServletRequest inReq) throws ServletException {
		String targetUrl = getTargetUrlValue(inReq);
	    // A blank value is rejected here without reaching the validator, so it is never treated as
	    // a URL.
	    if (targetUrl != null 
	    		&& targetUrl.trim().length() > 0) {
	    	return m_targetValidator.isValidEndpoint(targetUrl);
	    } else {
	    	StringBuilder buf = new StringBuilder();
	    	buf.append("No targetUrl parameter ("); //$NON-NLS-1$
	    	buf.append(getTargetUrlRequestParameter());
	    	buf.append(") present or it contained no value."); //$NON-NLS-1$
	    	buf.append(". Redirect not allowed."); //$NON-NLS-1$
	    	getLog().warn(buf.toString());
	    	return false;
	    }
	}

	/**
	 * Returns the logger.
	 * @return The logger - never null.
	 */
	protected Log getLog() {
		// Created on first use so it works even when called during init before any other setup.
		if (m_log == null) {
			m_log = LogFactory.getLog(this.getClass());
		}
		return m_log;
	}
}
