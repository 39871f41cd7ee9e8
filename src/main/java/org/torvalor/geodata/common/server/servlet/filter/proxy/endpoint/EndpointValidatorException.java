package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

/**
 * Excpetion that can be thrown by IEndpointValidator's 
 *
 */
public class EndpointValidatorException extends RuntimeException {

	/** Serialization version id */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public EndpointValidatorException() {
		// Unchecked, so callers of initialize need not declare or catch it.
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param inMessage The exception message
	 */
	public EndpointValidatorException(String inMessage) {
		super(inMessage);
	}

	/**
	 * Constructor
	 * 
	 * @param inCause The cause of the exception
	 */
	public EndpointValidatorException(Throwable inCause) {
		super(inCause);
	}

	/**
	 * Constructor
	 * 
	 * @param inMessage The exception message
	 * @param inCause The cause of the exception
	 */
	public EndpointValidatorException(String inMessage, Throwable inCause) {
		super(inMessage, inCause);
	}

}
