package org.torvalor.geodata.common.server.security.owasp.csrf.impl;

import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFException;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.ICSRFManager;
import org.torvalor.geodata.common.server.security.ticket.TicketGenerator;

/**
 * CSRFManager - reads in the CSRF configuration values and maintains state from
 * application configuration. It is responsible for token creation and validation.
 */
public class ServletCtxCSRFManager implements ICSRFManager {
	private static final Log LOG = LogFactory.getLog(ServletCtxCSRFManager.class);
	
	private static final String DEFAULT_HEADERNAME = "X-CSRFToken";
	private static final String DEFAULT_COOKIENAME = "csrftoken";
	private static final String DEFAULT_SESSIONKEY = "CSRFTOKEN_SESSION_KEY";
	private static final String DEFAULT_REQUESTPARAM = "CSRFToken";
	
	private boolean m_ajaxEnabled = false; 
	private String m_csrfHeaderName = null; 
	private String m_csrfCookieName = null; 
	private String m_csrfTokenSessionKey = null;
	private String m_csrfRequestParam = null;
	private boolean m_protectMode = false;
	private Set<String> m_protectedMethods = new HashSet<String>();
	private Set<String> m_protectedPages = new HashSet<String>();
	private Set<String> m_unprotectedPages = new HashSet<String>();
	private TicketGenerator m_ticketGenerator = null; 
	
	
	/**
	 * Reads the CSRF configuration from the given properties and initializes the ticket generator.
	 */
	public void initialize(Properties inProperties) throws ConfigurationException {
		LOG.info("******************** Start initialize ServletCtxCSRFManager ****************");
		
		if(null == inProperties) {
			throw new ConfigurationException("Given properties was null.");
		}
		
		m_csrfTokenSessionKey = inProperties.getProperty("esapi.CSRF.session.key", DEFAULT_SESSIONKEY);
		LOG.info("esapi.CSRF.session.key = " + m_csrfTokenSessionKey);
		
		m_csrfRequestParam = inProperties.getProperty("esapi.CSRF.request.param", DEFAULT_REQUESTPARAM);
		LOG.info("esapi.CSRF.request.param = " + m_csrfRequestParam);
		
		// Ajax support defaults to on; only an explicit value other than "true" turns it off.
		String ajaxEnabled = inProperties.getProperty("esapi.CSRF.ajax.enable", "true");
		if("true".equalsIgnoreCase(ajaxEnabled)) {
			m_ajaxEnabled = true;
			LOG.info("esapi.CSRF.ajax.enable = " + ajaxEnabled);
		}
		else {
			LOG.info("esapi.CSRF.ajax.enable = false IMPORTANT! Ajax CSRF Support is explicitly turned OFF!");
		}
		
		m_csrfHeaderName = inProperties.getProperty("esapi.CSRF.ajax.header", DEFAULT_HEADERNAME);
		LOG.info("esapi.CSRF.ajax.header = " + m_csrfHeaderName);
		
		m_csrfCookieName = inProperties.getProperty("esapi.CSRF.ajax.cookie", DEFAULT_COOKIENAME);
		LOG.info("esapi.CSRF.ajax.cookie = " + m_csrfCookieName);
		if(m_ajaxEnabled) {
			// With Ajax enabled, blank header or cookie names are rejected, since a blank name
			// could never be matched on a request.
			if(null == m_csrfCookieName || m_csrfCookieName.trim().length() == 0 ||
			   null == m_csrfHeaderName || m_csrfHeaderName.trim().length() == 0) {
				throw new ConfigurationException("You need to configure 'esapi.CSRF.ajax.header' AND " +
											     "'esapi.CSRF.ajax.cookie' when using Ajax CSRF support. " +
											     "Set property 'esapi.CSRF.ajax.enable=false' to explicitly " +
											     "turn off Ajax CSRF support.");	
			}
		}
		
		
		// Protect mode is off unless the property is "true", ignoring case.
		String protectMode = inProperties.getProperty("esapi.CSRF.protect");
		if("true".equalsIgnoreCase(protectMode)) {
			m_protectMode = true;
		}
		LOG.info("esapi.CSRF.protect = " + m_protectMode);
		
		
		for(Object obj : inProperties.keySet()) {
			String key = (String)obj;
			// Only keys with no further '.' after the prefix count, e.g. "esapi.CSRF.protected.1".
			// Blank values are skipped and values are trimmed.
			if(key.startsWith("esapi.CSRF.protected.")) {
				String directive = key.substring("esapi.CSRF.protected.".length());
				int index = directive.indexOf('.');
				if(index < 0) {
					String pageUri = inProperties.getProperty(key);
					if(pageUri != null && pageUri.trim().length() > 0) {
						m_protectedPages.add(pageUri.trim());
						LOG.info(key + " = " + pageUri);
					}
				}
			}
			
			if(key.startsWith("esapi.CSRF.unprotected.")) {
				String directive = key.substring("esapi.CSRF.unprotected.".length());
				int index = directive.indexOf('.');
				if(index < 0) {
					String pageUri = inProperties.getProperty(key);
					if(pageUri != null && pageUri.trim().length() > 0) {
						m_unprotectedPages.add(pageUri.trim());
						LOG.info(key + " = " + pageUri);
					}	
				}
			}
		}//end for each property
		
		String prop = inProperties.getProperty("esapi.CSRF.protectedmethods");
		if(null != prop && prop.trim().length() > 0) {
			// Methods are split on commas and trimmed, so "POST, PUT" yields POST and PUT.
			String[] methods = prop.split(",");
			for(String method : methods) {
				m_protectedMethods.add(method.trim());
			}
			
			LOG.info("esapi.CSRF.protectedmethods = " + prop);
		}
		else {
			LOG.info("esapi.CSRF.protectedmethods = ");			
		}
		
		
		// The generator is created last, so a failure here leaves the other settings loaded but no
		// generator.
		m_ticketGenerator = new TicketGenerator();
		try {
			m_ticketGenerator.initialize();
		} catch (NoSuchAlgorithmException e) {
			LOG.fatal("Unable to initialize ticket generator.", e);
			throw new ConfigurationException("Unable to initialize ticket generator.", e);
		}
		
		LOG.info("******************** Done initialize ServletCtxCSRFManager ****************");
	}//end initialize()
	
	
	/**
	 * getRequestParameterNameForToken returns the name of the request parameter 
	 * that should hold the request token. This can be used when additing request parameters
	 * to forms to support CSRF for form posts without using javascript:
	 * 
	 * e.g., in a jsp
	 * <input type="hidden" name="<mgr.getRequestParameterNameForToken()>" value="<mgr.getTokenValue(req)>">
	 * @return String
	 */
	public String getRequestParameterNameForToken() {
		return getCsrfRequestParam();
	}//end getRequestParameterNameForToken()
	
	
	/**
	 * getTokenValue returns the CSRF token held in the current session, or null if the request
	 * 		has no session or the session holds no token.
	 * @param request
	 * @return String
	 */
	public String getTokenValue(HttpServletRequest request) {
		return getTokenValue(request, request.getRequestURI());
	}//end getTokenValue()
	

	/**
	 * The uri argument is not used; the token is the same for every page of a session.
	 */
	public String getTokenValue(HttpServletRequest request, String uri) {
		String tokenValue = null;
		
		HttpSession session = request.getSession(false);
		if(null != session) {
			if(null == tokenValue) {
				tokenValue = getSessionToken(session);
			}
		}
		
		return tokenValue;
	}//end getTokenValue(request, uri)



	public void updateToken(HttpSession inSession) {
		String sessionToken = getSessionToken(inSession);
		if(sessionToken == null) {  
			sessionToken = m_ticketGenerator.generateTicket();
			inSession.setAttribute(getCsrfTokenSessionKey(), sessionToken);
			
			if(LOG.isDebugEnabled()) {
				LOG.debug("Generated new session token for session id: " + inSession.getId());
			}
		}		
	}//end updateToken()
	
	
	/**
	 * The session token is created first so the cookie carries the same value. The cookie is sent
	 * whenever the request's one is missing or differs, so a stale cookie value is replaced here.
	 */
	public void updateTokens(HttpServletRequest inReq, HttpServletResponse inRes) {
		HttpSession session = inReq.getSession(true);
		
		if(session != null) {
			this.updateToken(session);
			
			if(isAjaxEnabled()) {
				String sessionToken = getSessionToken(session);
				if(!sessionToken.equals(this.getCookieToken(inReq))) {
					String cookieContext = inReq.getContextPath();			
					Cookie tokenCookie = createTokenCookie(cookieContext, sessionToken);
					inRes.addCookie(tokenCookie);
					
					if(LOG.isDebugEnabled()) {
						LOG.debug("Generated new token cookie. Cookie Path: " + cookieContext + 
								  " for session id: " + session.getId());
					}
				}
			}//end if ajax is enabled
		}//end we have a session
	}//end updateTokens(req,res)
	
	
	
	/**
	 * verifyRequest - check to see if the session has a valid token and check the header or request parameter for the token.
	 * @param inReq
	 * @throws CSRFException
	 */
	public void verifyRequest(HttpServletRequest inReq) throws CSRFException {
		final long start = System.currentTimeMillis();
		
		if(this.isUnprotectedPageOrMethod(inReq)) {
			return;
		}//end unprotected page or method
		
		if(LOG.isTraceEnabled()) {
	    	StringBuilder trace = new StringBuilder("Verify request: ");
	    	trace.append(inReq.getMethod());
	    	trace.append(" ");
	    	trace.append(inReq.getRequestURI());
	    	LOG.trace(trace.toString());
		}//end if trace enabled
		
		// getSession(true) creates a session if needed; the token check that follows still fails
		// for a fresh session that got no token.
		HttpSession session = inReq.getSession(true);
		if(null == session) {
			throw new IllegalStateException("Unable to get session from request.");
		}
				
		String tokenFromSession = getSessionToken(session);
		if(null == tokenFromSession) {
			throw new IllegalStateException("ServletCtxCSRFManager expects the token to exist in session at this point");
		}
		
		// Any request carrying the header, even an empty one, is treated as Ajax and checked only
		// against the header, not the request parameter.
		if(isAjaxEnabled() && isAjaxRequest(inReq)) {
			verifyAjaxToken(inReq);
		}
		else {
			verifySessionToken(inReq);
		}
			
		if(LOG.isTraceEnabled()) {
			final long elapsed = System.currentTimeMillis() - start;
			StringBuilder trace = new StringBuilder();
			trace.append("Verified request elapsed ");
			trace.append(elapsed);
			trace.append(" ms.");
			LOG.trace(trace.toString());
		}//end trace results
	}//end verifyRequest()
	
	
	
	/**
	 * dispose - releases the ticket generator
	 */
	public void dispose() {
		// After dispose, updateToken fails for any session that has no token yet.
		m_ticketGenerator = null;
	}//end dispose()
	
	
	//Helper methods =======================================================
	private boolean isAjaxEnabled() {
		return m_ajaxEnabled;
	}//end isAjaxEnabled()
	
	private Cookie createTokenCookie(String inContextPath, String inSessionToken) {
		Cookie tokenCookie = new Cookie(this.getCsrfCookieName(), inSessionToken);
		// A blank context path (root deployment) becomes "/" so the cookie covers the whole site.
		if(null == inContextPath || inContextPath.trim().length() == 0) {
			tokenCookie.setPath("/");
		}
		else {
			tokenCookie.setPath(inContextPath);		
		}
		// A negative max age makes this a browser-session cookie that is not persisted.
		tokenCookie.setMaxAge(-1);	//delete on browser close
		return tokenCookie;
	}//end createTokenCookie()
	
	
	private String getCsrfHeaderName() {
		return m_csrfHeaderName;
	}//end getCsrfHeaderName()
	
	private String getCsrfCookieName() {
		return m_csrfCookieName;
	}//end getCsrfCookieName()
	
	private String getCsrfTokenSessionKey() {
		return m_csrfTokenSessionKey;
	}//end getCsrfTokenSessionKey()
	
	private String getCsrfRequestParam() {
		return m_csrfRequestParam;
	}//end getCsrfRequestParam()
	
	private boolean isProtectMode() {
		return m_protectMode;
	}//end isProtectMode()
	
	private Set<String> getProtectedMethods() {
		return m_protectedMethods;
	}//end getProtectedMethods()
	
	private Set<String> getProtectedPages() {
		return m_protectedPages;
	}//end getProtectedPages()
	
	private Set<String> getUnprotectedPages() {
		return m_unprotectedPages;
	}//end getUnprotectedPages()
	
	
	private String getRequestToken(HttpServletRequest inReq) {
		String requestParam = this.getCsrfRequestParam();
		
		return inReq.getParameter(requestParam);
	}//end getRequestToken()
	
	
	private String getSessionToken(HttpSession inSession) {
		String sessionKey = this.getCsrfTokenSessionKey();
		
		return (String)inSession.getAttribute(sessionKey);
	}//end getSessionToken()
	
	private String getHeaderToken(HttpServletRequest inReq) {
		String headerKey = this.getCsrfHeaderName();
		
		return inReq.getHeader(headerKey);
	}//end getHeaderToken()
	
	private String getCookieToken(HttpServletRequest inReq) {
		String cookieToken = null;
		
		String cookieName = this.getCsrfCookieName();
		Cookie cookies[] = inReq.getCookies();
		if(cookies != null && cookies.length > 0) {
			for (int i=0; i < cookies.length; i++) {
				// The cookie name is matched ignoring case, and the first match wins.
				if(cookieName.equalsIgnoreCase(cookies[i].getName())) {
					cookieToken = cookies[i].getValue();
					break;
				}//end if name matched
			}//end for each cookie
		}//end if cookies on request
			
		return cookieToken;
	}//end getCookieToken()
	
	
	private boolean isAjaxRequest(HttpServletRequest inReq) {
		if(null != inReq) {
			String tokenInHeader = inReq.getHeader(this.getCsrfHeaderName());
			if(null != tokenInHeader) {
				return true;
			}
		}
		return false;
	}//end isAjaxRequest()
	
	
	private void verifyAjaxToken(HttpServletRequest inReq) throws CSRFException {
        HttpSession session = inReq.getSession(false);
        if(null == session) {
        	throw new CSRFException("Missing session when verifying AJAX request, session is required for AJAX requests.");
        }
        
        String sessionToken = this.getSessionToken(session);
        String requestToken = this.getHeaderToken(inReq);
        
        if(null == sessionToken) {
        	throw new CSRFException("No CSRF token in session when verifying AJAX request.");
        }
        
        if(null == requestToken) {
        	throw new CSRFException("No CSRF token in request header when verifying AJAX request.");
        }
        
        
        // Comparison is exact and case-sensitive.
        if(!sessionToken.equals(requestToken)) {
        	throw new CSRFException("CSRF token in request header did not match session CSRF Token.");
        }
        //else AJAX CSRF Token is valid
	}//end verifyAjaxToken()
	
	
	private void verifySessionToken(HttpServletRequest inReq) throws CSRFException {
        HttpSession session = inReq.getSession(false);
        if(null == session) {
        	throw new CSRFException("Missing session when verifying request token, session is required for protected requests.");
        }
        
        String tokenFromSession = getSessionToken(session);
        if(null == tokenFromSession) {
        	throw new CSRFException("Missing session token when verifying request token.");
        }
        
        String tokenFromRequest = this.getRequestToken(inReq);
        if(null == tokenFromRequest) {
        	throw new CSRFException("Required token is missing from the request");
        }
        
        if(!tokenFromSession.equals(tokenFromRequest)) {
        	throw new CSRFException("Request token does not match session token");
        }
        
        //else everything is OK, the session token matches the token from request
	}//end verifySessionToken()
	
	
	/**
	 * A request is checked only when its page is protected and its method is protected as well.
	 */
	private boolean isUnprotectedPageOrMethod(HttpServletRequest request) {
		// If the page is protected, then check the method to see if it is protected. The container's
		// decoded and normalised path is matched, so ".." segments and path parameters cannot
		// move a request out of a protected pattern.
		String path = request.getContextPath() + request.getServletPath()
				+ (request.getPathInfo() == null ? "" : request.getPathInfo());
		if (isProtectedPage(path) && !isUnprotectedMethod(request.getMethod())) {
			return false;
		}

		// Otherwise, the page is not protected and we don't care about the method
		return true;
	}//end isUnprotectedPageOrMethod()
	
	
	/**
	 * Outside protect mode every URI starts protected; in protect mode only listed pages are. An
	 * exact protected match returns true at once, before unprotected entries are checked, so it
	 * beats any unprotected rule. A pattern match can still be overridden by any unprotected
	 * entry, exact or pattern.
	 */
	private boolean isProtectedPage(String uri) {
		boolean retval = false;
		
		if(!isProtectMode()) {
			retval = true;
		}
		
		for ( String protectedPage : getProtectedPages() ) {
			if ( isUriExactMatch(protectedPage, uri) ) {
				return true;
			}
			if ( isUriMatch(protectedPage, uri) ) {
				retval = true;
			}
		}

		for ( String unprotectedPage : getUnprotectedPages() ) {
			if ( isUriExactMatch(unprotectedPage, uri) ) {
				retval = false;
				break;
			}
			if ( isUriMatch(unprotectedPage, uri) ) {
				retval = false;
			}
		}

		return retval;
	}//end isProtectedPage()
	
	
	/**
	 * An empty protected-method list means every method is protected. Otherwise a method not in
	 * the list, upper-cased, is unprotected, so list entries must be upper case to match.
	 */
	private boolean isUnprotectedMethod(String method) {
		boolean retval = false;

		if (getProtectedMethods().isEmpty())
			return retval;

		if (!getProtectedMethods().contains(method.toUpperCase()))
			retval = true;

		return retval;
	}
	
	
	private boolean isUriMatch(String testPath, String requestPath) {
		// covers the /* case
		boolean retval = false;

		if ( testPath.equals(requestPath) ) {
			retval = true;
		}

		if ( testPath.equals("/*") ) {
			retval = true;
		}

		// covers the /path/* case
		if ( testPath.endsWith("/*") && testPath.regionMatches(0, requestPath, 0, testPath.length()-2 ) ) {
			if ( requestPath.length() == testPath.length()-2 ) {
				retval = true;
			} else if ( '/' == requestPath.charAt( testPath.length()-2 ) ) {
				retval = true;
			}
		}

		// covers the *.ext case
		if ( testPath.startsWith("*.") ) {
			int slash = requestPath.lastIndexOf('/');
			int period = requestPath.lastIndexOf('.');
			if ( slash >= 0 && period > slash && period != requestPath.length()-1 && requestPath.length()-period == testPath.length()-1 ) {
				retval = testPath.regionMatches(2, requestPath, period+1, testPath.length()-2);
			}
		}

		return retval;
	}//end isUriMatch()
	
	
	private boolean isUriExactMatch(String testPath, String requestPath) {
		boolean retval = false;
		if ( testPath.equals(requestPath) ) {
			retval = true;
		}
		return retval;
	}//end isUriExactMatch()
	
}//end class ServletCtxCSRFManager
