package org.torvalor.geodata.common.server.servlet.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the servlet filters.
 */
public class FilterUtil {

	private FilterUtil() {
	}

	/**
	 * @param inReq The request.
	 * @return One line describing the request for log messages: method, URI with query string,
	 *         protocol, remote address and remote user.
	 */
	public static String getRequestDetails(HttpServletRequest inReq) {
		// Starts with a space so callers can append it straight after their own message.
		StringBuilder buf = new StringBuilder(" Request: ");
		buf.append(inReq.getMethod());
		buf.append(" ");
		buf.append(inReq.getRequestURI());
		if (inReq.getQueryString() != null) {
			buf.append("?");
			buf.append(inReq.getQueryString());
		}
		buf.append(" ");
		buf.append(inReq.getProtocol());
		buf.append(" From IP: ");
		buf.append(inReq.getRemoteAddr());
		buf.append(" User: ");
		// An unauthenticated request gives null, which StringBuilder appends as the text "null".
		buf.append(inReq.getRemoteUser());
		return buf.toString();
	}
}
