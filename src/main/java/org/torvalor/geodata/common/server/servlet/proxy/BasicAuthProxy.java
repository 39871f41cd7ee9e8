/*
 * Forwards every proxied request with HTTP Basic authentication added. init runs the base setup
 * first, then reads the required user name and the optional password from init parameters. It
 * builds the Authorization header value once and keeps it in m_authStringEnc.
 * openEndpointConnection then sets that stored value on each connection the base class opens, so
 * requests only work after init has succeeded.
 */
package org.torvalor.geodata.common.server.servlet.proxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasicAuthProxy extends Proxy {
	private static final String PARAM_USERNAME = "userName";

	private static final String PARAM_PWD = "pwd";

	private static final String HEADER_AUTHORIZATION = "Authorization";

	private static final String BASIC_AUTH_PREFIX = "Basic ";

	private static final String AUTH_HEADER_ENCODING = "ISO-8859-1";

	private static final long serialVersionUID = 1L;

	// Log stream
	private static Log LOG = LogFactory.getLog(BasicAuthProxy.class);

	// The user name for the WMS service
	String m_userName = null;

	// The pwd for the WMS service
	String m_pwd = null;

	// The token containing the authentication. Used as value for the
	// 'Authorization' header on subsequent requests.
	String m_authStringEnc = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		String servletName = config.getServletName();
		if (servletName == null) {
			servletName = "BasicAuthProxy";
		}
		LOG.info("***************** Initializing " + servletName
				+ "*****************");
		super.init(config);

		String user = config.getInitParameter(PARAM_USERNAME);
		// A null, blank or "@"-prefixed value counts as absent and aborts initialization with a
		// ServletException.
		if ((user == null) || (user.trim().length() < 1) || user.startsWith("@")) {
			String msg = "Missing required init-param " + PARAM_USERNAME;
			LOG.fatal(msg);
			throw new ServletException(msg);
		}
		m_userName = user; // Username is mandatory

		String pwd = config.getInitParameter(PARAM_PWD);
		// Unlike the user name, a missing password is tolerated: it becomes an empty string, so
		// the header encodes "user:" with nothing after the colon.
		if ((pwd == null) || (pwd.trim().length() < 1) || pwd.startsWith("@")) {
			m_pwd = ""; // Pwd not mandatory
			LOG.warn("Empty or missing init-param " + PARAM_PWD
					+ ". Using empty credentials?!");
		} else {
			m_pwd = pwd;
		}
		LOG.info("Username: " + m_userName + " Pwd:" + "\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4");


		try {
			m_authStringEnc = createBasicAuthHeader(m_userName, m_pwd);
		} catch (UnsupportedEncodingException e) {
			LOG.fatal("Exception creating auth. header string.", e);
			throw new ServletException(
					"Exception creating auth. header string.", e);
		}
		LOG.info("***************** Done Initializing " + servletName
				+ " *****************");
	}

	/**
	 * Joins name and password with ':', takes the ISO-8859-1 bytes, Base64-encodes them and
	 * prefixes "Basic ". For example, user "a" and password "b" give "a:b", which becomes "Basic
	 * YTpi".
	 */
	private String createBasicAuthHeader(String inUserName, String inPwd)
			throws UnsupportedEncodingException {
		String authString = inUserName + ":" + inPwd;
		byte[] authBytes = authString.getBytes(AUTH_HEADER_ENCODING);
		byte[] authEncBytes = Base64.encodeBase64(authBytes);
		String authEncString = new String(authEncBytes, AUTH_HEADER_ENCODING);
		return BASIC_AUTH_PREFIX + authEncString;

	}

	private String getAuthHeaderValue() {
		return m_authStringEnc;
	}

	/**
	 * The base class calls this for every forwarded request. The header is added after super has
	 * applied the timeouts, and before executeUrl connects, since request properties can only be
	 * set on an unconnected URLConnection.
	 */
	@Override
	protected URLConnection openEndpointConnection(URL inWMSUrl)
			throws IOException {
		URLConnection urlConnection = super.openEndpointConnection(inWMSUrl);
		String authHeaderValue = getAuthHeaderValue();
		urlConnection.setRequestProperty(HEADER_AUTHORIZATION, authHeaderValue);
		return urlConnection;
	}

}
