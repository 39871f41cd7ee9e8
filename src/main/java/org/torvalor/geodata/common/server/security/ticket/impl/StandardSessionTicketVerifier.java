package org.torvalor.geodata.common.server.security.ticket.impl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Verifies the session ticket of a request: the value of the cookie named by the ticket key,
 * else the request parameter of that name.
 */
public class StandardSessionTicketVerifier
{
	private String m_ticketKey = null;

	private String m_ticketValue = null;

	private boolean m_yesManMode = false;

	/**
	 * @param inTicketKey The name of the cookie or request parameter holding the ticket. Required.
	 * @param inTicketValue The expected ticket. Required unless in yes-man mode.
	 * @param inYesManMode Accept any ticket value.
	 * @throws IllegalArgumentException If a required value is missing.
	 */
	public void initialize(String inTicketKey, String inTicketValue, boolean inYesManMode)
			throws IllegalArgumentException
	{
		if (inTicketKey == null)
		{
			throw new IllegalArgumentException("Session ticket key must not be null.");
		}

		// Yes-man mode may leave the value null because verifySessionTicket returns before reading
		// it.
		if (inTicketValue == null && !inYesManMode)
		{
			throw new IllegalArgumentException("Session ticket value must not be null.");
		}

		m_ticketKey = inTicketKey;
		m_ticketValue = inTicketValue;
		m_yesManMode = inYesManMode;
	}

	/**
	 * @param inReq The request.
	 * @return True if the request carries the expected ticket, or in yes-man mode.
	 */
	public boolean verifySessionTicket(HttpServletRequest inReq)
	{
		if (m_yesManMode)
		{
			return true;
		}

		String ticket = null;
		Cookie[] cookies = inReq.getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				// Cookie names match ignoring case, and the first matching cookie supplies the
				// ticket.
				if (m_ticketKey.equalsIgnoreCase(cookie.getName()))
				{
					ticket = cookie.getValue();
					break;
				}
			}
		}

		// The request parameter is read only when no cookie matched or the matching cookie had a
		// null value.
		if (ticket == null)
		{
			ticket = inReq.getParameter(m_ticketKey);
		}

		// Exact, case-sensitive comparison; a request with no ticket at all gives false.
		return m_ticketValue.equals(ticket);
	}
}
