package org.torvalor.geodata.common.server.security.ticket;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * Generates random, URL- and cookie-safe tickets.
 */
public class TicketGenerator
{
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";

	private static final int TICKET_BYTES = 20;

	private SecureRandom m_random = null;

	/**
	 * @throws NoSuchAlgorithmException If the random algorithm is not available.
	 */
	public void initialize() throws NoSuchAlgorithmException
	{
		m_random = SecureRandom.getInstance(RANDOM_ALGORITHM);
	}

	/**
	 * @return A new ticket, the hex form of random bytes.
	 */
	public String generateTicket()
	{
		// 20 bytes encode to 40 lower-case hex characters, which need no escaping in URLs or
		// cookies.
		byte[] bytes = new byte[TICKET_BYTES];
		// initialize must run first; m_random is null until then.
		m_random.nextBytes(bytes);

		return Hex.encodeHexString(bytes);
	}
}
