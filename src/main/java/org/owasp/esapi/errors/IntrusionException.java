package org.owasp.esapi.errors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The IntrusionException provides methods that would allow the application to
 * differentiate these "unchecked" exceptions according to internal workflow,
 * error messages, and error pages.
 * 
 * See the EnterpriseSecurityException class for a corresponding "checked"
 * exception.
 */
public class IntrusionException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;
	private static final Log	LOG					= LogFactory.getLog(IntrusionException.class);

	/** The log message. */
	protected String			m_logMessage		= null;

	/**
	 * Creates a new instance of IntrusionException and logs it as an
	 * intrusion.
	 * 
	 * @param userMessage
	 *            the message to display to the end user
	 * @param logMessage
	 *            the message to display in the log
	 */
	public IntrusionException(String userMessage, String logMessage)
	{
		super(userMessage);
		this.m_logMessage = logMessage;
		// Logging happens when the exception is constructed, not when it is thrown or caught, so
		// creating one always writes an error entry. A null logMessage is logged as "INTRUSION -
		// null".
		LOG.error("INTRUSION - " + logMessage);
	}

	/**
	 * Create a new instance of <code>IntrusionException</code> and logs it,
	 * together with its cause, as an intrusion.
	 * 
	 * @param userMessage
	 *            the message to display to the end user.
	 * @param logMessage
	 *            the message to display in the log.
	 * @param cause
	 *            the exception that is the underlying cause.
	 */
	public IntrusionException(String userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, cause);
		this.m_logMessage = logMessage;
		// This is the same as the two-argument constructor, but it also passes the cause so that
		// its stack trace is logged.
		LOG.error("INTRUSION - " + logMessage, cause);
	}

	/**
	 * Returns the message to be displayed to the end user.
	 * 
	 * @return the user message.
	 */
	public String getUserMessage()
	{
		// The value is the same as getMessage(), because the user message is what goes to the
		// superclass.
		return this.getMessage();
	}

	/**
	 * Returns the message for logging.
	 * 
	 * @return the log message.
	 */
	public String getLogMessage()
	{
		return this.m_logMessage;
	}
}
