package org.torvalor.geodata.common.server.servlet.filter.security.ticket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.IPRange;
import org.torvalor.geodata.common.server.security.iprestriction.IPRestriction;
import org.torvalor.geodata.common.server.security.iprestriction.IPRestrictionException;
import org.torvalor.geodata.common.server.servlet.filter.FilterUtil;

/**
 * Extension to {@link SessionTicketFilter}.
 * 
 * This filter grants access to the content for matching remote IP addresses, 
 * or to requests with a valid session ticket.
 * 
 *
 */
public class IPOrSessionTicketFilter extends SessionTicketFilter {

    private static final Log LOG =
        LogFactory.getLog(IPOrSessionTicketFilter.class);
    

    /** ***************************************************************
     * The regular expression used to allow access for IP addresses to serve the application.
     * <p>
     * {@value}
     * <br/>
     * This is set as <b>&lt;init-param&gt;</b> with key {@link #PARAM_IP_REGEXP}.  
     * <br/>
     * An empty value, or a value starting with "@", is treated as null.
     *  
     * 
     */
    private static final String PARAM_IP_REGEXP = "ip.restriction.regexp";
    
    /** ***************************************************************
     * Optional comma separated (","), list with hostnames allowed to access the image's content.
     * <p>
     * {@value}
     * <br/>
     * 
     */
    private static final String PARAM_HOSTNAME_ALLOWED = "ip.restriction.hostnames";
    
    /** ***************************************************************
     * Boolean flag indicating if <b>localhost</b> connections is allowed or not.
     * <p>
     * {@value}
     * <br/>
     * 
     */
    private static final String PARAM_LOCALHOST_ALLOWED = "ip.restriction.localhostallowed";
    
    /** ***************************************************************
     * Optional space separated (" "), list with <b>IP-ranges</b> (<b>CIDR-blocks</b>) allowed to access the image's content.
     * <p>
     * {@value}
     * <br/>
     * Example, <b>"10.10.0.0/16 10.198.50.0/24 10.198.51.0/24"</b>
     * 
     */
    private static final String PARAM_IPRANGES_ALLOWED = "ip.restriction.ipranges";
    
    private IPRestriction m_ipRestriction = null;
    
    /**
     * Initializes this filter
     * 
     * @param inConfig config
     * @throws ServletException If param <code>{@value #PARAM_IPRANGES_ALLOWED}</code> cannot be parsed
     *         or the IP restriction fails to initialize.
     */
    public void init(FilterConfig inConfig) throws ServletException {
        // The parent must initialize first: it sets the filter name used in log and error
        // messages, sets the initialized flag to true, and throws if the ticket key is missing, so
        // this filter also fails without a ticket key.
        super.init(inConfig);
        
        // Initialize IP Restriction
        // 
        String ipregexp = inConfig.getInitParameter(PARAM_IP_REGEXP);
        // A blank regexp, or one still starting with "@", is passed on as null; the comments here
        // read null as allowing all addresses.
        if (ipregexp != null) {
            if (ipregexp.trim().length() == 0) {
                // Use null to allow all!
                ipregexp = null;
            }
            else if (ipregexp.startsWith("@")) {
                // User did not replace IPCONFIG value! Allow ALL!
                ipregexp = null;
            }
        }
        
        String hostnames = inConfig.getInitParameter(PARAM_HOSTNAME_ALLOWED);
        Set<String> allowedHostNames = new HashSet<String>();
        if (hostnames == null) {
            hostnames = "";
        }
        // Tokens are trimmed and empty ones dropped, so "a, ,b," yields the two names "a" and "b";
        // duplicates collapse in the set.
        StringTokenizer t = new StringTokenizer(hostnames, ",");
        while(t.hasMoreTokens()) {
            String hostname = t.nextToken().trim();
            if (hostname.length() > 0) {
                allowedHostNames.add(hostname);
            }
        }
        
        boolean allowLocalhost = false;
        String strAllowLocalhost = inConfig.getInitParameter(PARAM_LOCALHOST_ALLOWED);
        // Only a case-insensitive "true" enables localhost; a missing or misspelled value leaves
        // it disabled.
        if ("true".equalsIgnoreCase(strAllowLocalhost)) {
            allowLocalhost = true;
        }
        
        String ipranges = inConfig.getInitParameter(PARAM_IPRANGES_ALLOWED);
        List<IPRange> ipRangeList = null;
        try {
            // A null or blank value yields a null list rather than an empty one; IPRestriction
            // receives that null as given.
            ipRangeList = parseIPRanges(ipranges);
        } catch (IllegalArgumentException e) {
            StringBuilder exMsg = new StringBuilder("Unable to parse init-param: ");
            exMsg.append(PARAM_IPRANGES_ALLOWED);
            exMsg.append(". Configured value: ");
            exMsg.append(ipranges);
            
            LOG.fatal(exMsg.toString(), e);
            throw new ServletException(exMsg.toString(), e);
        }

          
        // The restriction is created only after all params parsed, so a parse failure leaves the
        // field null and hasValidIPAddress denies every address.
        m_ipRestriction = new IPRestriction();
        
        try {
            m_ipRestriction.initialize(ipregexp, allowedHostNames, allowLocalhost, ipRangeList);
        }
        catch (IPRestrictionException e) {
            // The parent already set the flag to true; it is reset here so doFilter answers 500
            // instead of trusting a half-built restriction.
            setInitialized(false);
            String msg = "Failure initializing ip restriction: " + e.getMessage();
            LOG.fatal(msg, e);
            throw new ServletException(msg, e);
        }

        setInitialized(true);
        
    }

	/**
	 * Returns null for null or blank input; otherwise one IPRange per non-empty token. Any block
	 * that IPRange.parseCIDRBlock rejects with IllegalArgumentException propagates to init, which
	 * turns it into a ServletException.
	 */
	private List<IPRange> parseIPRanges(String inCIDRSBlocks) throws IllegalArgumentException {
		List<IPRange> ipranges = null;
		
		if (inCIDRSBlocks == null || inCIDRSBlocks.trim().length() == 0) {
			return ipranges;
		}
		
		// Split on single spaces, so consecutive spaces give empty tokens, which the loop skips.
		String[] cidrs = inCIDRSBlocks.split(" ");
		if (cidrs == null || cidrs.length == 0) {
			throw new IllegalArgumentException("Expected a space separated string with CIDR Blocks");
		}
		
		ipranges = new ArrayList<IPRange>();
		for (int i = 0; i < cidrs.length; i++) {
			String block = cidrs[i];
			
			if (block == null || block.trim().length() <= 0) {
				continue;
			}

			IPRange range = IPRange.parseCIDRBlock(block);
			ipranges.add(range);
		}

		return ipranges;
	}
    
    /**
     * Disposes the IP restriction. 
     * 
     */
    public void destroy() {
        // The field is nulled after disposal so a later request is denied by hasValidIPAddress
        // rather than using a disposed restriction.
        super.destroy();
        if (m_ipRestriction != null) {
            m_ipRestriction.dispose();
            m_ipRestriction = null;
        }
    }
    

    /**
     * Intercept request for verification before continuing.
     * 
     * @param inReq request
     * @param inRes response
     * @param inFilterChain filter chain
     */
    public void doFilter(ServletRequest inReq, ServletResponse inRes, FilterChain inFilterChain)
                        throws IOException, ServletException {

        // Non-HTTP traffic is passed through unchecked rather than blocked; only an error is
        // logged.
        if (!(inReq instanceof HttpServletRequest) || !(inRes instanceof HttpServletResponse)) {
            LOG.error(getFilterName() + ": Cannot handle request that are not HttpServletRequest");
            inFilterChain.doFilter(inReq, inRes);
        }
        else {
            HttpServletRequest req = (HttpServletRequest) inReq;
            HttpServletResponse res = (HttpServletResponse) inRes;

            if (!isInitialized()) {
                // Fatal error
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getFilterName() + " not properly initialized.");
                return;
            }
            
            // The IP check runs first; the session ticket is consulted only when the address is
            // not allowed.
            boolean validIPAddress = hasValidIPAddress(req);
            boolean validSessionTicket = false;
            
            if (!validIPAddress) {
                // IP address invalid. Check session ticket!
                
                if (LOG.isTraceEnabled()) {
                    StringBuilder trace = new StringBuilder(getFilterName());
                    trace.append(" - ");
                    trace.append("Access denied for IP <");
                    trace.append(req.getRemoteAddr());
                    trace.append(">. Continue with check for session ticket....");
                    LOG.trace(trace.toString());
                }
                
                validSessionTicket = hasSessionTicket(req);
                if (validSessionTicket) {
                    if (LOG.isTraceEnabled()) {
                        StringBuilder trace = new StringBuilder();
                        trace.append("Session ticket verified for request path: ");
                        trace.append(req.getRequestURI());
                        LOG.trace(trace.toString());
                    }
                }
                else {
                    if (LOG.isTraceEnabled()) {
                        StringBuilder trace = new StringBuilder();
                        trace.append("...session ticket verification FAILED. Access denied.");
                        LOG.trace(trace.toString());
                    }
                }
            }
                  
            
            if (validIPAddress || validSessionTicket) {
                // Request OK, continue in filter chain with the request..
                inFilterChain.doFilter(inReq, inRes);
            }
            else {
                // Invalid. Log and send error.
                logInvalidRequest(req);
                // Reached only when both the IP check and the ticket check fail.
                res.sendError(HttpServletResponse.SC_FORBIDDEN, "Permission denied.");
            }
        }
    }

    /**
     * Verify if the IP associated with the HTTP request is allowed to 
     * continue in the request chain (pass). 
     * 
     * @param inReq
     * @return true if ip address is allowed. false if not authorized.
     */
    protected boolean hasValidIPAddress(HttpServletRequest inReq) {
     // Verify IP - The IP restriction can be null if this filter has not been initialized prior to using it
        if (m_ipRestriction == null) {
            // Fails closed: with no restriction every address is refused, leaving the session
            // ticket as the only way in.
            LOG.fatal(getFilterName() + " is not initialized properly. Deny access from all ip addresses!");
            return false;
        }
      
        String ip = inReq.getRemoteAddr();
        // A remote address is allowed exactly when accessDenied reports false.
        if (m_ipRestriction.accessDenied(ip)) {
            return false;
        }

        if (LOG.isDebugEnabled()) {
            StringBuilder debug = new StringBuilder(getFilterName());
            debug.append(" - ");
            debug.append("access allowed for ip <");
            debug.append(ip);
            debug.append("> ");

            // Full request details are added only at trace level; debug level logs just the
            // address.
            if (LOG.isTraceEnabled()) {
                debug.append(FilterUtil.getRequestDetails(inReq));

                LOG.trace(debug.toString());
            }
            else {
                LOG.debug(debug.toString());
            }
        }
        return true;
    }
   
}
