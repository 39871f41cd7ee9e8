package org.torvalor.geodata.common.server.servlet.preauth;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for cleaning cookies: create a cookie with same <i>name</i> but with 
 * set <i>max age=0</i> and blank value.
 */
public class CookieCleaner {
	private static final Log LOG = LogFactory.getLog(CookieCleaner.class);
	
	/** Names of the cookies to clean. */
	private Set<String> m_cookiesToClean = null;
	/** Domain to put on response cookie. */
	private String m_cookieDomain = null;
	/** Path to put on response cookie. */
	private String m_cookiePath = null;
	
	/**
	 * Supplies configuration information to the object.
	 * @param inCookieNames The names of the cookies to find/delete.
	 * @param inCookieDomain The domain to put on the response cookie @see javax.servlet.http.Cookie#setDomain(String).
	 * @param inCookiePath The path to put on the response cookie @see javax.servlet.http.Cookie#setPath(String).
	 * @throws IllegalArgumentException if {@code inCookieNames} is {@code null}.
	 */
	public void initialize(final Set<String> inCookieNames, 
			               final String inCookieDomain, 
			               final String inCookiePath) throws IllegalArgumentException {
		if (inCookieNames == null) {
			throw new IllegalArgumentException("Given cookie names must not be null."); //$NON-NLS-1$
		}
		
		// The set is kept by reference, not copied, so later changes to it by the caller change
		// which cookies are cleaned.
		m_cookiesToClean = inCookieNames;
		
		// Blank domain or path counts as not configured; the request cookie's own value is then
		// used instead.
		if (inCookieDomain != null 
			&& inCookieDomain.trim().length() > 0) {
			m_cookieDomain = inCookieDomain;
		}
		if (inCookiePath != null 
			&& inCookiePath.trim().length() > 0) {
			m_cookiePath = inCookiePath;
		}
	}
	
	/**
	 * Removes the cookies that shall be cleaned. A cookie of the same name is added 
	 * to the response, with an expired date (max age = 0).
	 * @param inReq The request.
	 * @param inRes The response.
	 * @throws IllegalArgumentException If {@code inReq} or {@code inRes} is {@code null}.
	 * @throws IllegalStateException If object has not been properly initialized.
	 */
	@SuppressWarnings("nls")
	public void doCleanCookies(final HttpServletRequest inReq, final HttpServletResponse inRes) 
			throws IllegalArgumentException, IllegalStateException {
		// Verify state, arguments.
		if (m_cookiesToClean == null) {
			throw new IllegalStateException("CookieCleaner has not been intialized properly."); //$NON-NLS-1$
		}
		if (inReq == null) {
			throw new IllegalArgumentException("Given HttpServletRequest must not be null."); //$NON-NLS-1$
		}
		if (inRes == null) {
			throw new IllegalArgumentException("Given HttpServletResponse must not be null."); //$NON-NLS-1$
		}
		
		Cookie[] requestCookies = inReq.getCookies();
		// getCookies returns null when the request has no cookies, so this check is needed before
		// iterating.
		if (requestCookies == null 
			|| requestCookies.length == 0) {
			if (LOG.isDebugEnabled()) {
				StringBuilder debug = new StringBuilder("No cookies in request, nothing to clean. Request: ");
				debug.append(getFullRequestString(inReq));
				LOG.debug(debug.toString());
			}
			return;
		}
		
	    Iterator<String> cookiesIter = m_cookiesToClean.iterator();
		while (cookiesIter.hasNext()) {
			String cookieName = cookiesIter.next();
	        // Only cookies the browser actually sent get an expiring copy; a configured name not
	        // present in the request produces no Set-Cookie.
	        Cookie requestCookie = findCookieByName(requestCookies, cookieName);
	        if (requestCookie != null) {
	        	clearCookie(requestCookie, inRes);
	        } else {
	        	if (LOG.isDebugEnabled()) {
		        	StringBuilder debug = new StringBuilder("No cookie with name ");
		        	debug.append(cookieName);
		        	debug.append(" found in request. Request: ");
	        		debug.append(getFullRequestString(inReq));
	        		LOG.debug(debug.toString());
	        	}
	        }
		}
	}
	
	/**
	 * Setter for domain to put on response cookie.
	 * @param inCookieDomain The domain.
	 */
	public void setCookieDomain(final String inCookieDomain) {
		// Unlike initialize, these setters store blank values as given, and a blank string is not
		// null, so it overrides the request cookie's domain or path.
		m_cookieDomain = inCookieDomain;
	}
	
	/**
	 * Setter for path to put on response cookie.
	 * @param inCookiePath The path.
	 */
	public void setCookiePath(final String inCookiePath) {
		m_cookiePath = inCookiePath;
	}
	
	/**
	 * Setter for names of cookies to clean/remove.
	 * @param inCookieNamesToClean Set with names - may be empty, but not <code>null</code>.
	 * @throws IllegalArgumentException if {@code inCookieNamesToClean} is <code>null</code>
	 */
	public void setCookieNamesToClean(final Set<String> inCookieNamesToClean) 
			throws IllegalArgumentException {
		if (inCookieNamesToClean == null) {
			throw new IllegalArgumentException("Given cookie names must not be null."); //$NON-NLS-1$
		}
		m_cookiesToClean = inCookieNamesToClean;
	}
	
	/**
	 * Getter for path to put on response cookie.
	 * @return The path - might be {@code null}.
	 */
	public String getCookiePath() {
		return m_cookiePath;
	}
	
	/**
	 * Getter for domain to put on response cookie.
	 * @return The domain - might be {@code null}.
	 */
	public String getCookieDomain() {
		return m_cookieDomain;
	}
	
	/**
	 * Getter for names of cookies to clean/remove.
	 * @return Set - might be {@code null}.
	 */
	public Set<String> getCookieNamesToClean() {
		return m_cookiesToClean;
	}

	/**
	 * Removes the given cookie - creates a 'clone' of it and adds it to the response,
	 * max age set to 0.
	 * @param inReqCookie The cookie to remove.
	 * @param inRes The response.
	 */
	private void clearCookie(final Cookie inReqCookie, 
			                 final HttpServletResponse inRes) {
		Cookie expiredCookie = createExpiredCookie(inReqCookie);
		inRes.addCookie(expiredCookie);		
	}
	
	/**
	 * Creates a copy of the given cookie, with same name but whose max age is 0.
	 * @param inReqCookie The cookie to base the 'deleted' cookie on - not {@code null}.
	 * @return Created cookie - never {@code null}.
	 */
	@SuppressWarnings("nls")
	private Cookie createExpiredCookie(final Cookie inReqCookie) {
		if (LOG.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Request cookie: ");
			buf.append(toCookieString(inReqCookie));
			LOG.debug(buf.toString());
		}
		
		/*
		 * "Deleted" cookie. Max age to 0.
		 * Configured domain & path will be used if specified, else cookie in request will be used.
		 */
		Cookie clonedCookie = new Cookie(inReqCookie.getName(), null);
		// Max age 0 tells the browser to drop the cookie at once; a negative value would only make
		// it a session cookie.
		clonedCookie.setMaxAge(0);
		if (m_cookiePath != null) {
			clonedCookie.setPath(m_cookiePath);
		} else if (inReqCookie.getPath() != null) {
			clonedCookie.setPath(inReqCookie.getPath());
		}
		if (m_cookieDomain != null) {
			clonedCookie.setDomain(m_cookieDomain);
		} else if (inReqCookie.getDomain() != null) {
			clonedCookie.setDomain(inReqCookie.getDomain());
		}
		clonedCookie.setComment(inReqCookie.getComment());
		clonedCookie.setSecure(inReqCookie.getSecure());
		// Version 1 is forced so that Max-Age is sent; toCookieString mirrors this by printing
		// Max-Age only for versions above 0.
		clonedCookie.setVersion(1);
		
		if (LOG.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Response cookie: ");
			buf.append(toCookieString(clonedCookie));
			LOG.debug(buf.toString());
		}
				
		return clonedCookie;
	}
	
	/**
	 * Iterates the given cookie array, returns the first cookie having the given name.
	 * @param inCookies Array of cookies.
	 * @param inCookieToFind Name of cookie to find.
	 * @return Found first cookie, {@code null} if not found or anything wrong.
	 */
	private Cookie findCookieByName(final Cookie[] inCookies, 
									final String inCookieToFind) {
		Cookie returnCookie = null;
		
		// Entries may be null and are skipped; the first match wins if a name occurs twice.
		for (Cookie cookie : inCookies) {
			if (cookie != null
				&& inCookieToFind.equalsIgnoreCase(cookie.getName())) {
				returnCookie = cookie;
				break;
			}
		}
		
		return returnCookie;
	}
	
	/**
	 * Reconstructs the full request url, including the query string, if any.
	 * @param inReq The request.
	 * @return The full url.
	 */
	private String getFullRequestString(final HttpServletRequest inReq) {
		// getRequestURL returns a fresh buffer, so appending the query does not change the
		// request.
		StringBuffer url = inReq.getRequestURL();
		String query = inReq.getQueryString();
		if (query != null) {
			url.append("?"); //$NON-NLS-1$
			url.append(query);
		}
		
		return url.toString();
	}
	
	/**
	 * Turns a cookie into a Set-Cookie string (ala the related RFC:s.)
	 * @param inCookie The cookie.
	 * @return The string representation.
	 */
	@SuppressWarnings("nls")
	private String toCookieString(final Cookie inCookie) {
		StringBuilder buf = new StringBuilder();
		
		// Cookie name and value are always first, then OPTIONAL attributes.
		buf.append(inCookie.getName()); 
		buf.append("=");
		if (inCookie.getValue() != null) {
			buf.append(inCookie.getValue());
		}
		
		// Comment is printed only for version 1 cookies, following the older cookie spec where
		// version 0 has no Comment attribute.
		if (inCookie.getVersion() == 1) {
			buf.append("; Version=1");								
			if (inCookie.getComment() != null) {
				buf.append("; Comment=");
				buf.append(inCookie.getComment());
			}
		}
		if (inCookie.getDomain() != null) {
			buf.append("; Domain=");
			buf.append(inCookie.getDomain());
		}
		
		// A negative max age means a session cookie and is left out.
		if (inCookie.getMaxAge() >= 0) {
			if (inCookie.getVersion() > 0) {
				buf.append("; Max-Age=");
				buf.append(inCookie.getMaxAge());
			}
		}
			
		if (inCookie.getPath() != null) {
			buf.append("; Path=");
			buf.append(inCookie.getPath());
		}
		
		if (inCookie.getSecure()) {
			buf.append("; Secure");
		}

		return buf.toString();
	}
}
