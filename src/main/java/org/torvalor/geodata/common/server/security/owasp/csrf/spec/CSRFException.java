package org.torvalor.geodata.common.server.security.owasp.csrf.spec;

/**
 * Thrown when a request fails the CSRF token verification.
 */
public class CSRFException extends Exception {

	/** Serialization version id */
	private static final long serialVersionUID = 1L;

	/**
	 * @param inMessage The reason the verification failed.
	 */
	public CSRFException(String inMessage) {
		// The message is the only detail carried; this exception has no cause constructor.
		super(inMessage);
	}
}
