/*
 * Looks up per-session header values from a remote session info service over HTTP and caches them
 * in memory. initialize() must run first to build the query URL prefix and set the header list and
 * cookie name. Lookups go by session id or by an authorization string, each checking the caches
 * before querying the service, where only the response status and selected response headers are
 * read. Results are cached by session id, and authorization strings map to the session id the
 * service returned in a Set-Cookie header. dispose() clears and nulls the caches, after which
 * lookups cannot be served.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteminderSessionCache {
	private final static Log LOG = LogFactory.getLog(SiteminderSessionCache.class);
	
	/**
	 * Only successful lookups are stored here, so an id that fails is queried again on every call;
	 * guarded by m_sessionCacheMutex.
	 */
	Hashtable<String,SessionInfo>	m_sessionCache = new Hashtable<String,SessionInfo>();
	String	m_sessionInfoUrl = null;
	List<String> m_headersToFetch = null;
	String m_sessionCookieName = null;
	Object m_sessionCacheMutex = new Object();
	/**
	 * Keyed by the authorization string exactly as passed in, mapping to the session id the
	 * service returned for it; guarded by m_authorizationMutex.
	 */
	Hashtable<String,String> m_authorizationToSessionId = new Hashtable<String,String>();
	Object m_authorizationMutex = new Object();

	public void initialize(String inSessionInfoUrl, String inSessionParamName, List<String> inHeaderToFetch,
			String inSessionCookieName) {
		LOG.info("Initialize SiteminderSessionCache");
		m_sessionInfoUrl = inSessionInfoUrl;
		// check if sessionInfoUrl already contains request parameters
		if (m_sessionInfoUrl.indexOf("?") != -1) {
			m_sessionInfoUrl = m_sessionInfoUrl + "&";
		} else {
			m_sessionInfoUrl = m_sessionInfoUrl + "?";
		}
		m_sessionInfoUrl = m_sessionInfoUrl + inSessionParamName + "=";
		LOG.info("Session info URL: " + m_sessionInfoUrl);

		m_headersToFetch = inHeaderToFetch;
		LOG.info("Headers: " + m_headersToFetch);

		m_sessionCookieName = inSessionCookieName;
		LOG.info("Session cookie: " + m_sessionCookieName);
		LOG.info("Done Initialize SiteminderSessionCache");
	}

	public void dispose() {
		LOG.info("Shutdown SiteminderSessionCache");
		if (m_sessionCache != null) {
			m_sessionCache.clear();
			m_sessionCache = null;
		}

		// Clears the very list the caller passed to initialize(), since it is held by reference.
		if (m_headersToFetch != null) {
			m_headersToFetch.clear();
			m_headersToFetch = null;
		}

		if (m_authorizationToSessionId != null) {
			m_authorizationToSessionId.clear();
			m_authorizationToSessionId = null;
		}

		m_sessionInfoUrl = null;
		LOG.info("Done Shutdown SiteminderSessionCache");
	}
	
	/**
	 * Takes its name from initialize(), which must have run first.
	 */
	protected Cookie createSessionCookie(String inSessionId) {
		Cookie sessionCookie = new Cookie(m_sessionCookieName, inSessionId);
		sessionCookie.setPath("/"); // applicable to all paths
		sessionCookie.setMaxAge(-1); // don't persist to disk, and expire immediately when user closes browser
		return sessionCookie;
	}

	private SessionInfo getCachedSessionInfo(String inSessionId) {
		if (inSessionId == null) return null;
		SessionInfo sessionInfo = null;
		synchronized (m_sessionCacheMutex) {
			sessionInfo = m_sessionCache.get(inSessionId);
		}
		return sessionInfo;
	}

	/**
	 * Returns null, after logging, when no headers are configured, the status is not 200, none of
	 * the wanted headers came back, or the session cookie cannot be found; I/O failures propagate
	 * as IOException. With an authorization the session id comes from the response's Set-Cookie
	 * header, otherwise the given id is reused.
	 */
	private SessionInfo getRemoteSessionInfo(String inSessionId, String inAuthorization) throws IOException {
		Hashtable<String, String> headers = null;

		if (m_headersToFetch == null || m_headersToFetch.size() <= 0) return null;

		String strSessionInfoUrl = m_sessionInfoUrl;
		if (inSessionId != null) strSessionInfoUrl = strSessionInfoUrl + inSessionId;

		URL sessionInfoUrl = new URL(strSessionInfoUrl);

		URLConnection conn = sessionInfoUrl.openConnection();
		conn.setConnectTimeout(3000); // 3 sec to connect
		conn.setReadTimeout(4000); // 4 sec to receive response
		
		if (inAuthorization != null) {

			// The authorization string is sent unchanged after "Basic ".
			conn.setRequestProperty("Authorization",
					new StringBuilder("Basic ").append(inAuthorization).toString());
		}

		int status = 0;
		long start = System.currentTimeMillis();
		StringBuilder trace = null;
		if (LOG.isTraceEnabled()) {
			trace = new StringBuilder();
			trace.append("Execute session info query. URL: ");
			trace.append(sessionInfoUrl);
			if (inAuthorization != null) trace.append(". Authorization header applied.");
			LOG.trace(trace.toString());
		}
		// The cast holds only for http and https URLs; asking for the status sends the request, so
		// the timeouts above apply here.
		status = ((HttpURLConnection) conn).getResponseCode();
		// Only the status and the headers are read, so the body is closed at once and the
		// connection can be reused.
		InputStream body = (status < HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream() : ((HttpURLConnection) conn).getErrorStream();
		if (body != null) body.close();

		long elapsed = System.currentTimeMillis() - start;
		if (status != HttpURLConnection.HTTP_OK) {
			StringBuilder error = new StringBuilder();
			error.append("Failed query session info from '");
			error.append(sessionInfoUrl);
			error.append("'. Request elapsed: ");
			error.append(elapsed);
			error.append(" ms. Resp. status: ");
			error.append(status);
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) error.append(" (Username mismatch?)");
			error.append(" Msg: ");
			error.append(((HttpURLConnection) conn).getResponseMessage());
			LOG.error(error.toString());
			return null;
		}

		// Only headers the service actually returned are kept; if none are, headers stays null and
		// no SessionInfo is built.
		for (String headerName : m_headersToFetch) {
			String headerValue = conn.getHeaderField(headerName);
			if (headerValue != null) {
				if (headers == null) {
					headers = new Hashtable<String, String>();
				}
				headers.put(headerName, headerValue);
			}
		}

		// grab the session value if we were given an authorization header
		SessionInfo remoteSessionInfo = null;
		// An authorization lookup must read the session id from the response, since the caller
		// does not supply one.
		if (inAuthorization != null && headers != null) {
			// Header names are case-insensitive, so the field is looked up ignoring case.
			List<String> cookies = null;
			for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
				// The loop does not stop at a match, so if several keys matched ignoring case, the
				// last one's values are used.
				if ("Set-Cookie".equalsIgnoreCase(field.getKey())) cookies = field.getValue();
			}
			if (cookies == null) {
				LOG.error("Authorization header sent, but no session cookie in response. Unable to create session info object.");
				return null;
			}

			String sessionId = null;
			for (String cookie: cookies) {
				// The name must be followed by "=", so a cookie whose name only begins with the
				// session cookie name does not match.
				if (cookie != null && cookie.startsWith(m_sessionCookieName + "=")) {
					// cookie split; set-cookie will be in the following format
					// siteminder-session=xyz; Path=/
					// split out Path
					String[] cookieParts = cookie.split(";", 2);
					if (cookieParts == null) {
						LOG.error("Malformed session cookie received, unable to create session info object. Cookie: " + cookie);
						return null;
					}
					// From "siteminder-session=xyz; Path=/" the first part
					// "siteminder-session=xyz" yields "xyz"; any further "=" stays in the value.
					String[] nameAndValue = cookieParts[0].split("=", 2);
					// A first part without "=" leaves a single element and is rejected.
					if (nameAndValue == null || nameAndValue.length < 2) {
						LOG.error("Failed to parse session id from session cookie received, unable to create session info object. Cookie: " + cookie);
						return null;
					}
					// Only the first cookie with the session cookie name is used.
					sessionId = nameAndValue[1];
					break;
				}
			}

			if (sessionId == null) {
				LOG.error("No session cookie found in returned cookies, unable to create session info object.");
				return null;
			}

			Cookie sessionCookie = createSessionCookie(sessionId);
			remoteSessionInfo = new SessionInfo(sessionCookie, headers);
		}
		else if (inSessionId != null && headers != null) {
			Cookie sessionCookie = createSessionCookie(inSessionId);

			remoteSessionInfo = new SessionInfo(sessionCookie, headers);
		}

		if (remoteSessionInfo == null) {
			LOG.error("No headers returned from simulator, unable to create session info object");
		}
		else if (LOG.isTraceEnabled()) {
			trace = new StringBuilder();
			trace.append("Success. Session info fetched from ");
			trace.append(sessionInfoUrl);
			trace.append(" in ");
			trace.append(elapsed);
			trace.append(" ms.");
			if (inAuthorization != null) trace.append(" (Authorization header given) ");
			trace.append(" Session id: ");
			trace.append(remoteSessionInfo.getSessionId());
			trace.append(". Headers: ");
			trace.append(headers.toString());
			LOG.trace(trace.toString());
		}

		return remoteSessionInfo;
	}

	/**
	 * A cache hit returns the stored object itself; on a miss the service is queried and a
	 * non-null result cached under the given id. A null result is returned as null and not cached.
	 * I/O errors are rethrown with the service URL prefix in the message and the original as
	 * cause.
	 */
	public SessionInfo getSessionInfoForSession(String inSessionId)
			throws IllegalArgumentException, IOException {

		if (inSessionId == null) {
			throw new IllegalArgumentException(
					"Session id must not be null when querying for header values");
		}

		// Attempt to get headers from cache
		SessionInfo sessionInfo = getCachedSessionInfo(inSessionId);

		// if session not found, fire up a remote call
		if (sessionInfo == null) {
			try {
				sessionInfo = getRemoteSessionInfo(inSessionId, null);
			} catch (IOException e) {
				throw new IOException(new StringBuilder("Unable to fetch headers from Siteminder Simulator (").append(m_sessionInfoUrl).append(")").toString(), e);
			}

			// if remote returned a session info, cache it
			if (sessionInfo != null) {
				addSessionInfoToCache(inSessionId, sessionInfo);
				if (LOG.isTraceEnabled()) {
					StringBuilder trace = new StringBuilder();
					trace.append("Session info added to cache. Session id: ");
					trace.append(inSessionId);
					LOG.trace(trace.toString());
				}
			}
		}

		return sessionInfo;
	}

	/**
	 * Two-step lookup: authorization to session id, then session id to SessionInfo. If either step
	 * misses, the service is queried with the authorization alone, and the result is stored under
	 * the session id it carries together with the authorization mapping, so a later call with the
	 * same authorization is served from the caches.
	 */
	public SessionInfo getSessionInfoForAuthorization(String inAuthorization)
			throws IllegalArgumentException, IOException {

		if (inAuthorization == null) {
			throw new IllegalArgumentException(
					"Authorization string must not be null when querying for header values");
		}

		SessionInfo sessionInfo = null;
		// Find a session id for the given authorization; if not found a remote call will be
		// done to get the session id
		String sessionId = getSessionIdFromAuthorization(inAuthorization);
		if (sessionId != null) {
			// session id for authorization found in cache, try to find associated session
			sessionInfo = getCachedSessionInfo(sessionId);
		}

		// if session not found, fire up a remote call
		if (sessionInfo == null) {
			try {
				sessionInfo = getRemoteSessionInfo(null, inAuthorization);
			} catch (IOException e) {
				throw new IOException(new StringBuilder("Unable to fetch headers from Siteminder Simulator (").append(m_sessionInfoUrl).append(")").toString(), e);
			}

			// if remote returned a session info, store it in the cache
			if (sessionInfo != null) {
				String remoteSessionId = sessionInfo.getSessionId();
				// SessionInfo takes its id from the cookie value, so this is the id parsed from
				// Set-Cookie.
				if (remoteSessionId != null) {
					addSessionInfoToCache(remoteSessionId, sessionInfo);
					addAuthorizationToSessionId(inAuthorization, remoteSessionId);
					if (LOG.isTraceEnabled()) {
						StringBuilder trace = new StringBuilder();
						trace.append("Session info added to cache (and mapped authorization to session). Session id: ");
						trace.append(sessionInfo.getSessionId());
						LOG.trace(trace.toString());
					}
				}
			}
		}

		return sessionInfo;
	}

	private String getSessionIdFromAuthorization(String inAuthorization) {
		if (inAuthorization == null) return null;
		String sessionId = null;
		synchronized(m_authorizationMutex) {
			sessionId = m_authorizationToSessionId.get(inAuthorization);
		}

		return sessionId;
	}

	private void addAuthorizationToSessionId(String inAuthorization, String inSessionId) {
		// Nulls are ignored since a Hashtable rejects null keys and values.
		if (inAuthorization == null || inSessionId == null) return;
		synchronized(m_authorizationMutex) {
			m_authorizationToSessionId.put(inAuthorization, inSessionId);
		}
	}

	/**
	 * Hashtable.put throws NullPointerException on a null id; both callers pass ids already
	 * checked for null.
	 */
	private void addSessionInfoToCache(String inSessionId, SessionInfo inSessionInfo) {
		synchronized(m_sessionCacheMutex) {
			m_sessionCache.put(inSessionId, inSessionInfo);
		}
	}

}
