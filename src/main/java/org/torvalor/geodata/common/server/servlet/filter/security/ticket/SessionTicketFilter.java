package org.torvalor.geodata.common.server.servlet.filter.security.ticket;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.security.ticket.impl.StandardSessionTicketVerifier;
import org.torvalor.geodata.common.server.servlet.filter.FilterUtil;

/**
 * Filter for verifying that a valid session ticket is available in the HTTP request.
 * 
 *
 */
public class SessionTicketFilter implements Filter {

    private static final Log LOG =
        LogFactory.getLog(SessionTicketFilter.class);
    


    /** ***************************************************************
     * The name of the cookie or request parameter.
     * <p>
     * {@value}
     * 
     */
    private static final String PARAM_SESSION_TICKET_KEY = "session.ticket.key";
    
    /** ***************************************************************
     * The expected value of the session ticket.
     * <p>
     * {@value}
     * 
     */
    private static final String PARAM_SESSION_TICKET_VALUE = "session.ticket.value";
    
    /** ***************************************************************
     * A test flag indicating that this manage accepts any ticket value for a request (value can be null). 
     * <p>
     * {@value}
     * 
     */
    private static final String PARAM_SESSION_TICKET_YES_MAN_MODE = "session.ticket.yes-man.mode";
    

    /** ***********************************************************
     * Name of filter. 
     */
    private String m_filterName = null;
    
    private boolean m_initialized = false;
    
    private StandardSessionTicketVerifier m_ticketVerifier = null;
    
    /** ***************************************************************
     * Initializes the session ticket verifier from the init-params.
     * 
     * @throws ServletException If param <code>{@value #PARAM_SESSION_TICKET_KEY}</code> is missing
     *         or the verifier fails to initialize.
     */
    public void init(FilterConfig inConfig) throws ServletException {
        // The name is resolved before any other step because every log and error message below
        // uses it.
        String filterName = inConfig.getFilterName();
        if (filterName == null) {
            m_filterName = "Unnamed SessionTicketFilter";
        }
        else {
            m_filterName = filterName;
        }
        
        LOG.info("*************** Initializing " + m_filterName + " ***************");

        
        // The key is normalized like the value: blank or "@"-prefixed becomes null, otherwise
        // trimmed. A null key is fatal.
        String sessionTicketKey = inConfig.getInitParameter(PARAM_SESSION_TICKET_KEY);
        if (sessionTicketKey != null) {
            if (sessionTicketKey.trim().length() <= 0) {
                sessionTicketKey = null;
            }
            else if (sessionTicketKey.startsWith("@")) {
                // User did not replace this value!
                sessionTicketKey = null;
            }
            else {
                sessionTicketKey = sessionTicketKey.trim();
            }
        }

        if (sessionTicketKey == null) {
            String errMsg = m_filterName + ": Required <init-param> " + 
                            PARAM_SESSION_TICKET_KEY + " is missing.";
            LOG.fatal(errMsg);
            throw new ServletException(errMsg);
        }
        
        // Unlike the key, a missing or blank value is not an error; null is passed on to the
        // verifier as it stands.
        String sessionTicketValue = inConfig.getInitParameter(PARAM_SESSION_TICKET_VALUE);
        if (sessionTicketValue != null) {
            if (sessionTicketValue.trim().length() <= 0) {
                sessionTicketValue = null;
            }
            else if (sessionTicketValue.startsWith("@")) {
                // User did not replace this value!
                sessionTicketValue = null;
            }
            else {
                sessionTicketValue = sessionTicketValue.trim();
            }
        }
        
        boolean bYesManMode = false;
        String yesManMode = inConfig.getInitParameter(PARAM_SESSION_TICKET_YES_MAN_MODE);
        // Only a case-insensitive "true" turns the mode on; any other value, or none, leaves it
        // off.
        if ("true".equalsIgnoreCase(yesManMode)) {
            bYesManMode = true;
        }
        
        m_ticketVerifier = new StandardSessionTicketVerifier();
        try {
            m_ticketVerifier.initialize(sessionTicketKey, sessionTicketValue, bYesManMode);
        } catch(IllegalArgumentException e) {
            String exMsg = "Unable to initialize ticket verifier.";
            LOG.fatal(exMsg, e);
            // An IllegalArgumentException from the verifier aborts init before the initialized
            // flag is set, so requests get 500.
            throw new ServletException(exMsg, e);
        }
        
        LOG.info(PARAM_SESSION_TICKET_KEY + " = " + sessionTicketKey);
        // The ticket value is not logged, only whether it is set
        LOG.info(PARAM_SESSION_TICKET_VALUE + " = " + (sessionTicketValue != null ? "****" : "null"));
        
        if (bYesManMode) {
            LOG.warn(PARAM_SESSION_TICKET_YES_MAN_MODE + " = true");
            LOG.warn("IMPORTANT! " + PARAM_SESSION_TICKET_YES_MAN_MODE + " should only be enabled in test environment.");
        } else {
            LOG.info(PARAM_SESSION_TICKET_YES_MAN_MODE + " = false");
        }
        
        LOG.info("*************** Done Initializing " + m_filterName + " ***************");
        
        // Set last, only after all checks passed; subclasses rely on this being true when
        // super.init returns normally.
        setInitialized(true);
    }
    
    /**
     * Currently nothing to uninitialize
     * 
     */
    public void destroy() {}
    

    /**
     * Intercept request for verification before continuing.
     * 
     * @param inReq request
     * @param inRes response
     * @param inFilterChain filter chain
     */
    public void doFilter(ServletRequest inReq, ServletResponse inRes, FilterChain inFilterChain)
                        throws IOException, ServletException {

        // Non-HTTP requests bypass the ticket check and continue down the chain, with an error
        // logged.
        if (!(inReq instanceof HttpServletRequest) || !(inRes instanceof HttpServletResponse)) {
            LOG.error(m_filterName + ": Cannot handle request that are not HttpServletRequest");
            inFilterChain.doFilter(inReq, inRes);
        }
        else {
            HttpServletRequest req = (HttpServletRequest) inReq;
            HttpServletResponse res = (HttpServletResponse) inRes;

            // An uninitialized filter answers 500 rather than 403, so configuration faults stay
            // distinguishable from denied access.
            if (!isInitialized()) {
                // Fatal error
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, m_filterName + " not properly initialized.");
                return;
            }
            
            
            if (hasSessionTicket(req)) {
                // Request OK, continue in filter chain with the request..
                if (LOG.isTraceEnabled()) {
                    StringBuilder trace = new StringBuilder();
                    trace.append("Session ticket verified for request path: ");
                    trace.append(req.getRequestURI());
                    LOG.trace(trace.toString());
                }
                inFilterChain.doFilter(inReq, inRes);
            }
            else {
                // Invalid. Log and send error.
                logInvalidRequest(req);
                res.sendError(HttpServletResponse.SC_FORBIDDEN, "Permission denied.");
            }
        }
    }
    
    /**
     * Verifies that a session ticket is included in the HTTP request.
     * 
     * @param inReq HTTP request
     * @return boolean
     */
    protected boolean hasSessionTicket(HttpServletRequest inReq) {
        // Guards against a null verifier when init failed or was never called; without it the next
        // line would throw a NullPointerException.
        if (!isInitialized()) {
            LOG.warn(getFilterName() + " - Not initialized, unable to verify session ticket.");
            return false;
        }
        return m_ticketVerifier.verifySessionTicket(inReq);
    }
    
    protected void setInitialized(boolean inInitialized) {
        m_initialized = inInitialized;
    }
    
    protected boolean isInitialized() {
        return m_initialized;
    }
    
    protected void logInvalidRequest(HttpServletRequest inReq) {
        StringBuilder logBuf = new StringBuilder();
        
        // The name can be null only before init has run.
        if (m_filterName != null) {
            logBuf.append(m_filterName);
            logBuf.append(" - ");
        }
        
        logBuf.append("Invalid Request info: ");
        logBuf.append(FilterUtil.getRequestDetails(inReq));
        
        LOG.warn(logBuf.toString());
    }
    
    protected String getFilterName() {
        return m_filterName;
    }
}
