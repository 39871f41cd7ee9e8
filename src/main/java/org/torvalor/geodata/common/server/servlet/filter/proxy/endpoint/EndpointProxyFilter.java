package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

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
import org.torvalor.geodata.common.server.servlet.filter.FilterUtil;

/**
 * Servlet filter that validates endpoints used in proxying. 
 * 
 * Optionally can reload the endpoint cache based on a parameter. When reloading
 * a user must also be in a role. 
 *
 */
public class EndpointProxyFilter implements Filter {

	/*************************************************
	 * --- INIT PARAMETERS
	 *************************************************/
	
	/** Required init param, contains the name of the query parameter that 
	 * contains the requested endpoint name. */
	private static final String PARAM_ENDPOINT_PARAMETER = "endpointproxyfilter.endpoint.parameter";
	
	/** Optional init param, used to specify that the cache for valid endpoints should be reloaded. 
	 * Contains the name of the query parameter that is used in tandem with a valid sso user and role to
	 * cause the cache of valid endpoints to be reloaded. 
	 */
	private static final String PARAM_RELOAD_CACHE_PARAMETER = "endpointproxyfilter.reload.parameter";

	/** Required init param, is used together with PARAM_RELOAD_CACHE_PARAMETER, contains the role
	 * a user must have to reload the cache. 
	 */
	private static final String PARAM_RELOAD_CACHE_ROLE = "endpointproxyfilter.reload.role";

	
	/*************************************************
	 * --- VARIABLES
	 *************************************************/
	
	private static final Log LOG = LogFactory.getLog(EndpointProxyFilter.class);

	/** The servlet context */
	private ServletContext m_servletContext = null;
	
	/** The filter name from web.xml */
	private String m_filterName = null;
	
	/** Required init param, contains the name of the query parameter that 
	 * contains the requested endpoint name. */
	private String m_endpointParameter = null;

	/** Optional init param, used to specify that the cache for valid endpoints should be reloaded. 
	 * Contains the name of the query parameter that is used in tandem with a valid sso user and role to
	 * cause the cache of valid endpoints to be reloaded. 
	 */
	private String m_reloadParameter = null;
	
	/** Required init param, is used together with PARAM_RELOAD_CACHE_PARAMETER, contains the role
	 * a user must have to reload the cache. 
	 * */
	private String m_reloadRole = null;

	/*************************************************
	 * --- PUBLIC
	 *************************************************/

	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig inConfig) throws ServletException {
		// A container may report no filter name, so a fixed label keeps the log lines readable.
		m_filterName = inConfig.getFilterName();
		if (m_filterName == null) {
			m_filterName = "UnNamed EndpointProxyFilter";
		}
		
		LOG.info("******** Start Initialize '" + m_filterName + "' ************");
		
		m_servletContext = inConfig.getServletContext();
		
		/***************************************************
		 * --- Required Init parameters
		***************************************************/

		String endpointParam = inConfig.getInitParameter(PARAM_ENDPOINT_PARAMETER);
		// Blank values and values starting with @ count as unset, so an unfilled placeholder fails
		// startup instead of naming a query parameter.
		if (    (endpointParam == null) || 
				(endpointParam.trim().length() <= 0) || 
				endpointParam.startsWith("@")           // Values starting with @ are treated as not set
			) {
			String errMsg = "Missing required init-param " + PARAM_ENDPOINT_PARAMETER;
			LOG.fatal(errMsg);
			throw new ServletException(errMsg);
		}
		m_endpointParameter = endpointParam;
		LOG.info(PARAM_ENDPOINT_PARAMETER + " : " + m_endpointParameter);
		

		/***************************************************
		 * --- Optional Init parameters
		***************************************************/
		
		String reloadParam = inConfig.getInitParameter(PARAM_RELOAD_CACHE_PARAMETER);
		// The reload feature is only enabled when this parameter is set and not a placeholder;
		// otherwise both reload fields stay null and isReloadConfigured returns false.
		if (    (reloadParam != null) &&
				(reloadParam.trim().length() > 0) &&
				(!reloadParam.startsWith("@"))         // Values starting with @ are treated as not set
			) {
			// Cannot be same as endpoint parameter
			if (reloadParam.equalsIgnoreCase(m_endpointParameter)) {
				String error = PARAM_RELOAD_CACHE_PARAMETER + " cannot be same as " + PARAM_ENDPOINT_PARAMETER;
				LOG.fatal(error);
				throw new ServletException(error);
			}			

			// The role is only demanded once reloading is enabled; without a role no user could
			// ever pass isReloadRequest.
			String reloadRole = inConfig.getInitParameter(PARAM_RELOAD_CACHE_ROLE);
			if (    (reloadRole == null) || 
					(reloadRole.trim().length() <= 0) || 
					reloadRole.startsWith("@")            // Values starting with @ are treated as not set
				) {
				String error = "Missing required init-param " + PARAM_RELOAD_CACHE_ROLE + ". Required when " + PARAM_RELOAD_CACHE_PARAMETER + " is configured.";
				LOG.fatal(error);
				throw new ServletException(error);
			} 

			// To this point okay
			m_reloadParameter = reloadParam;
			m_reloadRole = reloadRole;
			LOG.info(PARAM_RELOAD_CACHE_PARAMETER + " : " + m_reloadParameter);
			LOG.info(PARAM_RELOAD_CACHE_ROLE + " : " + m_reloadRole);

			
		} else {
			LOG.info(PARAM_RELOAD_CACHE_PARAMETER + " : " + "<missing> Reload of endpoint cache turned off.");
			LOG.info(PARAM_RELOAD_CACHE_ROLE + " : " + "<not applicable>");
		}

		
		LOG.info("******** Done Initialize '" + m_filterName + "' ************");
	}

	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() {
		m_servletContext = null;
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest inReq, ServletResponse inRes, FilterChain inChain) 
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) inReq;
		HttpServletResponse res = (HttpServletResponse) inRes;
		
		// The reload check runs before the method check, so an authorised reload works with any
		// HTTP method, POST included.
		if (isReloadRequest(req)) {
			doReload(req, res);
			return;
		}
		
      // Every non-GET request that is not a reload is refused with 403 before the endpoint is even
      // looked at.
      if (!("GET".equalsIgnoreCase(req.getMethod()))) {
         logInvalidRequest(req);
         res.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid method"); 
         res.flushBuffer();
         return;
      }
		
		if (isEndpointValid(req)) {
			// The request only reaches the rest of the chain when the endpoint passes every check
			// in isEndpointValid.
			inChain.doFilter(inReq, inRes);
		} else {
			logInvalidRequest(req);
			res.sendError(HttpServletResponse.SC_FORBIDDEN,"Invalid endpoint"); 
			res.flushBuffer();
		} 	
	}
	
	
	/*************************************************
	 * --- PROTECTED
	 *************************************************/

	/**
	 * Handle reload request. 
	 * 
	 * @param inReq - The http request.
	 * @param inResp - The http response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doReload(HttpServletRequest inReq, 
							HttpServletResponse inResp) 
			throws IOException, ServletException {
		inResp.setContentType("text/html");
		inResp.setCharacterEncoding("UTF-8");
		
		StringBuilder logBuf = new StringBuilder();
		logBuf.append("Reload of endpoint cache requested by user: ");
		logBuf.append(inReq.getRemoteUser());
		logBuf.append(" From IP: ");
		logBuf.append(inReq.getRemoteAddr());
		logBuf.append(". Request: ");
		// The query string is appended so the log shows which reload parameter value was sent.
		StringBuffer targetUrl =  inReq.getRequestURL();
		String queryString = inReq.getQueryString();
		if (queryString != null) {
			targetUrl.append("?");
			targetUrl.append(queryString);
		}
		logBuf.append(targetUrl);
		
		LOG.info(logBuf.toString());

		// Got the servlet context?
		if (m_servletContext == null) {
			throw new ServletException("Missing servlet context, unable to continue."); 
		}
		
		// Find the cache
		IEndpointCache cache = EndpointProxyUtil.getEndpointCache(m_servletContext);
		// The cache is looked up on each reload, so whatever instance is currently stored under
		// the context key is the one refreshed.
		if (cache == null) {
			throw new ServletException("No endpoint cache in servlet context, unable to continue."); 
		}

		long start = System.currentTimeMillis();
		
		// Reload
		try {
			// A failed refresh becomes a ServletException after logging, so the caller gets an
			// error response instead of the success page.
			cache.refresh();
		} catch (EndpointCacheException e) {
			LOG.fatal("Exception during reload of endpoint cache.", e);
			throw new ServletException("Exception during reload of endpoint cache.", e); 
		}
		
		long elapsed = (System.currentTimeMillis() - start);
		
		inResp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = inResp.getWriter();
		writer.write("<html>"
					 + "<head><title>Endpoint cache reload</title></head>"
					 + "<body><h1>Endpoint cache reload ok</h1><br />Reload time: " + elapsed + " millis.<br />"
					 + "</html>"
					 );
		
		inResp.flushBuffer();
		
		
		LOG.info("Reload of endpoint cache done in " + elapsed + " millis.");


	}
	
	/**
	 * True only when reloading is configured, the reload parameter is present (any value, even
	 * empty) and the user holds the reload role.
	 */
	protected boolean isReloadRequest(HttpServletRequest inReq) {
		// Is the filter configured for reloading?
		if (!isReloadConfigured()) {
			return false;
		}
		
		// Check for parameter
		String reloadCacheParam = getReloadCacheParameter();
		String reload = inReq.getParameter(reloadCacheParam);
		// Only presence counts: "?reload=" with an empty value still asks for a reload.
		if (reload == null) {
			//  Cannot have null for this
			return false; 
		}
		
		// Check if user has the applicable role
		String reloadRole = getReloadRole();
		if ( (reloadRole != null) && (reloadRole.trim().length() > 0) && inReq.isUserInRole(reloadRole)) {
			// Role is good. User can do reloading
			return true;
		} else {
			// Cannot do reloading
			return false;
		}
	}
	
	/**
	 * Can the given endpoint by proxied
	 * 
	 * @param inReq The http request containing endpoint to check. 
	 * 
	 * @return True if the endpoint can be proxied, otherwise false 
	 */
	protected boolean isEndpointValid(HttpServletRequest inReq) throws ServletException {
		// Got the servlet context?
		if (m_servletContext == null) {
			throw new ServletException("Not initalized properly, missing servlet context."); 
		}
		

		// Get the endpoint parameter
		String endpointParam = getEndpointParameter();
		if (    (endpointParam == null) || 
				(endpointParam.trim().length() <= 0) 
			) {
			throw new ServletException("Not initialized properly."); 
		}
		String endpoint = inReq.getParameter(endpointParam);
		// A missing or blank endpoint parameter is refused with a warning; it is not treated as a
		// configuration error.
		if (    (endpoint == null) ||
		        (endpoint.trim().length() <= 0) 
		     ) {
			StringBuilder buf = new StringBuilder();
			buf.append("No endpoint parameter (");
			buf.append(getEndpointParameter());
			buf.append(") present or it contained no value.");
			buf.append(". Proxying not allowed.");

			LOG.warn(buf.toString());
			return false;
		}
		
		// Convert
		URL endpointURL = null;
		try {
			endpointURL = new URL(endpoint);
		} catch (MalformedURLException e) {
			StringBuilder buf = new StringBuilder();
			buf.append("Proxy endpoint value was malformed.  ");
			buf.append(getEndpointParameter());
			buf.append("=");
			buf.append(endpoint);
			buf.append(". Msg: ");
			buf.append(e.getMessage());
			buf.append(". Proxying not allowed.");

			LOG.warn(buf.toString());
			return false;
		}
		
		if (endpointURL == null) {
			// Just checking
			StringBuilder buf = new StringBuilder();
			buf.append("Proxy endpoint evaluated to a null URL. ");
			buf.append(getEndpointParameter());
			buf.append("=");
			buf.append(endpoint);
			buf.append(". Proxying not allowed.");

			LOG.warn(buf.toString());
			return false;
		}
		
		// Check protocol first. Only varify HTTP(S)
		if (   !("http".equalsIgnoreCase(endpointURL.getProtocol())) 
			&& !("https".equalsIgnoreCase(endpointURL.getProtocol()))
			) {
			StringBuilder buf = new StringBuilder();
			buf.append("Invalid protocol in endpoint url. Protocol: ");
			buf.append(endpointURL.getProtocol());
			buf.append(". ");
			buf.append(getEndpointParameter());
			buf.append("=");
			buf.append(endpoint);
			buf.append(". Proxying not allowed.");
			
			LOG.warn(buf.toString());
			return false;
		}
		
		// Get the host part to validate against cache
		String endpointHost = endpointURL.getHost();
		if ( (endpointHost == null) || (endpointHost.trim().length() <= 0)) {
			
			StringBuilder buf = new StringBuilder();
			buf.append("No host information in endpoint url. ");
			buf.append(getEndpointParameter());
			buf.append("=");
			buf.append(endpoint);
			buf.append(". Proxying not allowed.");
			
			LOG.warn(buf.toString());
			return false;
		}
		

		// Get validator from given servlet context
		IEndpointValidator validator = EndpointProxyUtil.getEndpointValidator(m_servletContext);
		// A missing validator is a deployment error, so it throws instead of returning false.
		if (validator == null) {
			// The validator must be there
			LOG.fatal("The application must be configured with an endpoint validator for this filter to work.");
			throw new ServletException("Application misconfiguration. Unable to continue."); 		
		}
		
		// Check if proxy endpoint is valid
		boolean valid = validator.isValidEndpoint(endpointHost);
		
		// Do logging
		if (!valid) {
			// Not valid
			StringBuilder buf = new StringBuilder();
			buf.append("Invalid endpoint <");
			buf.append(endpointHost);
			buf.append(">. ");
			buf.append(getEndpointParameter());
			buf.append("=");
			buf.append(endpoint);
			buf.append(". Proxying not allowed.");
			
			LOG.warn(buf.toString());
			
		} else {
			
			// Valid, do some logging
			if (LOG.isTraceEnabled()) {			
				StringBuilder buf = new StringBuilder();
				buf.append("Valid endpoint <");
				buf.append(endpointHost);
				buf.append(">. ");
				buf.append(getEndpointParameter());
				buf.append("=");
				buf.append(endpoint);
				buf.append(". Proxying allowed.");
				
				LOG.trace(buf.toString());
			}
		}
		
		return valid;
	}
	
	
	/**
	 * @return The endpoint parameter
	 */
	protected String getEndpointParameter() {
		return m_endpointParameter;
	}
	
	/** @return The role that allows cache reload */
	protected String getReloadRole() {
		return m_reloadRole;
	}


	/** @return The reload cache parameter */
	protected String getReloadCacheParameter() {
		return m_reloadParameter;
	}
	
	/**
	 * @return True if there is a reload config present, otherwise false
	 */
	protected boolean isReloadConfigured() {
		// Both values must be non-blank; init only sets them as a pair, so either both are set or
		// neither.
		if (    (m_reloadParameter != null) &&
				(m_reloadParameter.trim().length() > 0) &&
				(m_reloadRole != null) && 
				(m_reloadRole.trim().length() > 0)
			) {
			// All parameters and role are set
			return true; 
		} else {
			// Not all parameters are set
			return false;
		}
	}
	
	/**
	 * Do logging of an invalid request
	 * @param inReq The request to check
	 */
	protected void logInvalidRequest(HttpServletRequest inReq) {
		StringBuilder logBuf = new StringBuilder();
		if(m_filterName != null) {
			logBuf.append(m_filterName);
			logBuf.append(" - ");
		}
		logBuf.append("Invalid Request info: ");
		logBuf.append(FilterUtil.getRequestDetails(inReq));
		
		LOG.warn(logBuf.toString());
	}
}
