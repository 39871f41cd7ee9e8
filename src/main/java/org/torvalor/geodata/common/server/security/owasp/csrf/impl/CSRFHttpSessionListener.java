package org.torvalor.geodata.common.server.security.owasp.csrf.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFUtil;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.ICSRFManager;

/**
 * Servlet listener to catch session creation events and add a new CSRF token to the
 * session when it is created. Hooking this event during creation prevents issues
 * when the application invalidates a session and needs the new session to have a valid
 * CSRF token.
 */
public class CSRFHttpSessionListener implements HttpSessionListener {
	private static final Log LOG = LogFactory.getLog(CSRFHttpSessionListener.class);

	
	/**
	 * sessionCreated - grab the ICSRFManager from the servlet context and call updateToken on the
	 * new session.
	 * @param inSessionEvent
	 */
	public void sessionCreated(HttpSessionEvent inSessionEvent) {
		// Each missing piece is logged and the method returns instead of throwing, so session
		// creation still succeeds but the new session carries no CSRF token.
		if(null == inSessionEvent) {
			LOG.fatal("Session event object is null in sessionCreated()");
			return;
		}
		
		HttpSession session = inSessionEvent.getSession();
		if(null == session) {
			LOG.fatal("Session object is null in session created event");
			return;
		}
		
		ServletContext ctx = session.getServletContext();
		if(null == ctx) {
			LOG.fatal("ServletContext is null in session created event.");
			return;
		}
		
		// The manager is looked up per event, so a context without one registered yields no token
		// rather than an error.
		ICSRFManager csrfManager = CSRFUtil.getCSRFManager(ctx);
		if(null == csrfManager) {
			LOG.fatal("No ICSRFManager configured in servlet context, unable to create CSRF Session token.");
			return;
		}
		
		// updateToken only sets a token when the session has none, so calling it again later keeps
		// this value.
		csrfManager.updateToken(session);
	}//end sessionCreated()

	
	/**
	 * Session destroyed does nothing
	 */
	public void sessionDestroyed(HttpSessionEvent inSe) {
		//do nothing
	}//end sessionDestroyed()

}
