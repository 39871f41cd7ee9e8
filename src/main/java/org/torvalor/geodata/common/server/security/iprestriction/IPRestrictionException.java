package org.torvalor.geodata.common.server.security.iprestriction;

/**
 * Thrown when an {@link IPRestriction} can not be initialized.
 */
public class IPRestrictionException extends Exception {

	/** Serialization version id */
	private static final long serialVersionUID = 1L;

	/**
	 * @param inMessage The exception message
	 */
	public IPRestrictionException(String inMessage) {
		super(inMessage);
	}

	/**
	 * @param inMessage The exception message
	 * @param inCause The cause of the exception
	 */
	public IPRestrictionException(String inMessage, Throwable inCause) {
		// Keeps the cause, e.g. the PatternSyntaxException or UnknownHostException from
		// initialize.
		super(inMessage, inCause);
	}
}
