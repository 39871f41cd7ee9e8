/*
 * Holds one session's cookie, the session id read from that cookie's value at construction, and
 * the header values fetched for that session.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.util.Hashtable;

import javax.servlet.http.Cookie;

public class SessionInfo {
	Cookie m_sessionCookie = null;
	String m_sessionId = null;
	Hashtable<String, String> m_headers = null;
	
	public SessionInfo(Cookie inSessionCookie, Hashtable<String, String> inHeaders) {
		m_sessionCookie = inSessionCookie;
		// A null cookie makes this throw NullPointerException.
		m_sessionId = m_sessionCookie.getValue();
		m_headers = inHeaders;
	}
	
	public Cookie getSessionCookie() { return m_sessionCookie; }
	public String getSessionId() { return m_sessionId; }
	public Hashtable<String, String> getHeaders() { return m_headers; }
}
