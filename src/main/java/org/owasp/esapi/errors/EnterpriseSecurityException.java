package org.owasp.esapi.errors;

/**
 * The EnterpriseSecurityException provides methods that would allow the
 * application to differentiate these "checked" exceptions according to internal
 * workflow, error messages, and error pages.
 */
public class EnterpriseSecurityException extends Exception {

	/**
	 * Kept fixed so that serialized instances stay compatible when the class is recompiled.
	 */
	protected static final long serialVersionUID = 1L;

	/** The log message. */
	protected String logMessage = null;

	/**
	 * Default constructor for subclasses.
	 */
	protected EnterpriseSecurityException() {
	}

	/**
	 * Constructs an <code>EnterpriseSecurityException</code> with the specified
	 * user and log messages.
	 * 
	 * @param userMessage
	 *            the message to display to the end user
	 * @param logMessage
	 *            the message to display in the log
	 */
	public EnterpriseSecurityException(String userMessage, String logMessage) {
		// The user message becomes getMessage(), so generic logging of the exception shows the
		// user text, not logMessage.
		super(userMessage);
		this.logMessage = logMessage;
	}

	/**
	 * Constructs an <code>EnterpriseSecurityException</code> with the specified
	 * user and log messages, and base root cause exception.
	 * 
	 * @param userMessage
	 *            the message to display to the end user
	 * @param logMessage
	 *            the message to display in the log
	 * @param cause
	 *            the exception that is the underlying cause
	 */
	public EnterpriseSecurityException(String userMessage, String logMessage,
			Throwable cause) {
		super(userMessage, cause);
		this.logMessage = logMessage;
	}

	/**
	 * Returns the message to be displayed to the end user.
	 * 
	 * @return the user message.
	 */
	public String getUserMessage() {
		return this.getMessage();
	}

	/**
	 * Returns the message for logging.
	 * 
	 * @return the log message.
	 */
	public String getLogMessage() {
		// This is null when a subclass used the default constructor and never set it.
		return logMessage;
	}
}
