package org.torvalor.geodata.common.server.security.owasp.csrf.spec;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Creates and verifies CSRF tokens. Placed in the servlet context under
 * {@link CSRFUtil#CSRFMANAGER_CTX_KEY}.
 */
public interface ICSRFManager {

	/**
	 * Stores a new token in the session, unless it already holds one.
	 * @param inSession The session.
	 */
	public void updateToken(HttpSession inSession);

	/**
	 * Makes sure the session of the request holds a token and, with Ajax support, that the
	 * client gets it as a cookie.
	 * @param inReq The request.
	 * @param inRes The response.
	 */
	public void updateTokens(HttpServletRequest inReq, HttpServletResponse inRes);

	/**
	 * Checks the token of a request to a protected page.
	 * @param inReq The request.
	 * @throws CSRFException If the token is missing or does not match.
	 */
	public void verifyRequest(HttpServletRequest inReq) throws CSRFException;

	/**
	 * @return The name of the request parameter that holds the token.
	 */
	public String getRequestParameterNameForToken();

	/**
	 * @param inReq The request.
	 * @return The token of the request's session, or null.
	 */
	public String getTokenValue(HttpServletRequest inReq);

	/**
	 * @param inReq The request.
	 * @param inUri The page the token is meant for.
	 * @return The token of the request's session, or null.
	 */
	public String getTokenValue(HttpServletRequest inReq, String inUri);

	/**
	 * Releases the resources of the manager.
	 */
	public void dispose();
}
