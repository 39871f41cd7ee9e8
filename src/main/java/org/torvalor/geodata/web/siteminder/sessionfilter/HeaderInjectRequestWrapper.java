/*
 * Presents a servlet request with extra or overriding header values taken from a name/value table
 * and, optionally, with one session cookie added to both the Cookie header and getCookies().
 * Header lookups check the table first by exact name; for the Cookie header they fall back to the
 * real value with the session cookie appended. Cookie injection happens only while
 * requestHasRealSessionCookie() reports that the underlying request lacks a cookie of that name,
 * so a real cookie of the same name wins over the injected one.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HeaderInjectRequestWrapper extends HttpServletRequestWrapper {
	private static final String COOKIE_HEADER_NAME = "Cookie";
	/**
	 * Hashtable lookup is case-sensitive, so an override applies only when the caller asks with
	 * the same spelling as the key; null means no overrides.
	 */
	Hashtable<String, String> m_headerNameValues = null;
	/**
	 * Null turns cookie injection off in getHeader, getHeaders and getCookies.
	 */
	Cookie m_sessionCookie = null;
	
	/**
	 * Without a session cookie the wrapper only overrides headers, and cookies pass through
	 * unchanged.
	 */
	public HeaderInjectRequestWrapper(HttpServletRequest inRequest,
			Hashtable<String,String> inHeaderNameValues) {
		this(inRequest, inHeaderNameValues, null);
	}

	public HeaderInjectRequestWrapper(HttpServletRequest inRequest,
			Hashtable<String,String> inHeaderNameValues, Cookie inSessionCookie) {
		super(inRequest);
		m_headerNameValues = inHeaderNameValues;
		m_sessionCookie = inSessionCookie;
	}

	@Override
	public String getHeader(String inName) {
		if (inName != null && m_headerNameValues != null && m_headerNameValues.containsKey(inName)) {
			return m_headerNameValues.get(inName);
		}
		// Matched ignoring case, so "cookie" also gets the session cookie, unlike table overrides.
		if (COOKIE_HEADER_NAME.equalsIgnoreCase(inName)) {
			if (hasSessionCookie() && !requestHasRealSessionCookie()) {
				// Append session cookie to requests Cookie header
				StringBuilder cookieBuf = null;
				String superCookie = super.getHeader(inName);
				// Example: real header "a=1" and session cookie SMSESSION=abc give "a=1;
				// SMSESSION=abc"; a missing or empty header gives just "SMSESSION=abc".
				if (superCookie != null && superCookie.length() != 0) {
					cookieBuf = new StringBuilder();
					cookieBuf.append(superCookie);
					cookieBuf.append("; ");
					cookieBuf.append(generateCookieString(m_sessionCookie).toString());
				}
				else  {
					cookieBuf = generateCookieString(m_sessionCookie);
				}
				return cookieBuf.toString();
			}
			
		}
		return super.getHeader(inName);
	}

	

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaders(String inName) {
		if (inName != null && m_headerNameValues != null && m_headerNameValues.containsKey(inName)) {
			String value = m_headerNameValues.get(inName);
			if (value != null) {
				ArrayList newHeaderValues = new ArrayList();
				newHeaderValues.add(value);
				return Collections.enumeration(newHeaderValues);
			}
		}
		if (COOKIE_HEADER_NAME.equalsIgnoreCase(inName)) {
			if (hasSessionCookie() && !requestHasRealSessionCookie()) {
				
				@SuppressWarnings("unchecked")
				Enumeration<String> cookieValues = super.getHeaders(inName);
				
				@SuppressWarnings("unchecked")
				ArrayList<String> newCookieValues = new ArrayList<String>();
				while (cookieValues.hasMoreElements()) {
					newCookieValues.add(cookieValues.nextElement());
				} // end while more elements
				
            	// Figure out how to add session cookie; if there are no
				// cookies, just add it as a unique entry; otherwise
				// append to the last and technically only instance of
				// a cookie header
				StringBuilder sessionCookie = generateCookieString(m_sessionCookie);
				// Real values ["a=1", "b=2"] become ["a=1", "b=2; SMSESSION=abc"]; with no values
				// the result is the single value "SMSESSION=abc".
				if (newCookieValues.size() > 0) {
					StringBuilder appender = new StringBuilder();
					appender.append(newCookieValues.get(newCookieValues.size() - 1));
					appender.append("; ");
					appender.append(sessionCookie.toString());
					newCookieValues.set(newCookieValues.size() - 1, appender.toString());
				}
				else {
					newCookieValues.add(sessionCookie.toString());
				}
					
				
				return Collections.enumeration(newCookieValues);
			} // end found headers
		} // end name is cookie
		return super.getHeaders(inName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaderNames() {
		Enumeration headerNames = super.getHeaderNames();
		
		ArrayList newHeaderNames = new ArrayList();
		
		boolean cookieHeaderExist = false;
		while (headerNames.hasMoreElements()) {
			String headerName = (String) headerNames.nextElement();
			newHeaderNames.add(headerName);
			if (COOKIE_HEADER_NAME.equalsIgnoreCase(headerName)) cookieHeaderExist = true;
		}
		
		if (m_headerNameValues != null) {
			newHeaderNames.addAll(m_headerNameValues.keySet());
		}
		
		// Cookie is listed only when the request had no Cookie header but a session cookie is set,
		// matching the value getHeader("Cookie") then synthesizes.
		if (!cookieHeaderExist) {
			if (hasSessionCookie()) newHeaderNames.add(COOKIE_HEADER_NAME);
		}
		
		return Collections.enumeration(newHeaderNames);
	}
	
	@Override
	public Cookie[] getCookies() {
		if (hasSessionCookie() && !requestHasRealSessionCookie()) {
			Cookie[] realCookies = super.getCookies();
			// Both a null and an empty cookie array yield a one-element array holding only the
			// session cookie.
			if (realCookies == null || realCookies.length == 0) {
				return new Cookie[] { m_sessionCookie };
			}
			else {
				int origLen = realCookies.length;
				// Copy with one extra slot: real [a, b] become [a, b, session] with the session
				// cookie at index 2, leaving the request's own array as it was.
				Cookie[] realAndFakeCookies = Arrays.copyOf(realCookies, origLen + 1);
				realAndFakeCookies[origLen] = m_sessionCookie;
				return realAndFakeCookies;
			}
		}
		return super.getCookies();
	}

	/**
	 * Checks whether a session cookie has been set on this wrapper.
	 * @return boolean true if a session cookie has been set;
	 * false otherwise
	 */
	protected boolean hasSessionCookie() {
		return m_sessionCookie != null;
	}
	
	protected Cookie getSessionCookie() {
		return m_sessionCookie;
	}
	
	/**
	 * Returns true whenever nothing should be injected: no session cookie, or one with a null or
	 * empty name. Otherwise true only if a real cookie has the same name, compared ignoring case.
	 */
	protected boolean requestHasRealSessionCookie() {
		if (!hasSessionCookie()) return true;
		
		String sessionCookieName = m_sessionCookie.getName();
		
		if (sessionCookieName == null || sessionCookieName.length() == 0) {
			return true;
		}
		
		// Reads super.getCookies() so the cookie this class injects in getCookies() is never
		// counted as real.
		Cookie[] existingCookies = super.getCookies();
		
		if (existingCookies == null || existingCookies.length <= 0) {
			return false;
		}
		
		boolean realCookieExists = false;
		for (int i = 0; i < existingCookies.length; i++) {
			if (sessionCookieName.equalsIgnoreCase(existingCookies[i].getName())) {
				realCookieExists = true;
				break;
			}
		}
		return realCookieExists;
	}
	
	/**
	 * Builds "name=value" for a Cookie header, e.g. "SMSESSION=abc"; a null cookie gives an empty
	 * builder, and attributes such as path are left out.
	 */
	protected StringBuilder generateCookieString(Cookie inCookie) {
		StringBuilder cookieBuf = new StringBuilder();
		if (inCookie == null) return cookieBuf;
		cookieBuf.append(inCookie.getName());
		cookieBuf.append("=");
		return cookieBuf.append(inCookie.getValue());
	}
}
