package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

/**
 * Exception that can be thrown by IEndpointCache's when populating or refreshing.
 *
 */
public class EndpointCacheException extends Exception {

	/** Serialization version id */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param inMessage The exception message
	 */
	public EndpointCacheException(String inMessage) {
		super(inMessage);
	}

	/**
	 * Constructor
	 * 
	 * @param inMessage The exception message
	 * @param inCause The cause of the exception
	 */
	public EndpointCacheException(String inMessage, Throwable inCause) {
		// Keeps the SQL or data handler failure as cause so it appears in the stack trace.
		super(inMessage, inCause);
	}

}
