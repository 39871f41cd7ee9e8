package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of an endpoint validator. 
 * 
 * One can specify a regular expression whereby endpoints that match the expression are
 * considered invalid. Also a flag where one can control if internal ip's will be validated.
 */
public class EndpointValidator implements IEndpointValidator {

	/*************************************************
	 * --- CONSTANTS
	 *************************************************/

	/**
	 * Regexp for locating internal ip addrsses
	 *
	 *  ^127.0.
	 *  ^192.168.300.300  Allow all numbers
	 *  ^172\.1[6-9]
	 *  ^172\.2[0-9]
	 *  ^172\.3[0-1]
	 *  ^10
	 *  ^localhost
	 */
	private static final String INTERNAL_IP_REGEXP = "(^127\\.0\\.\\d{1,3}\\.\\d{1,3})"     // 127.0
													+ "|(^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})"  // 10
													+ "|(^172\\.1[6-9]\\.\\d{1,3}\\.\\d{1,3})"   // 172.16-19
													+ "|(^172\\.2[0-9]\\.\\d{1,3}\\.\\d{1,3})"   // 172.20-29
													+ "|(^172\\.3[0-1]\\.\\d{1,3}\\.\\d{1,3})"   // 172.30-31
													+ "|(^192\\.168\\.\\d{1,3}\\.\\d{1,3})"      // 192.168
													+ "|(^localhost)"                            // localhost
													;

	
	/*************************************************
	 * --- VARIABLES
	 *************************************************/
	
	private static final Log LOG = LogFactory.getLog(EndpointValidator.class);
	
	/** The cache contain of endpoints */
	private IEndpointCache m_endpointCache = null;

	/** If internal ip's should be verified. If false all endpoints are verified. If true
	 *  internal ip's are not verified and thus are considered invalid.     
	 */
	private boolean m_verifyNotInternalIp = false;
	
	/** Exclude expression chosen for this validator */
	private Pattern m_excludeRegExp = null;
	
	/** Expression for checking if internal ip */
	private Pattern m_internalIpRegExp = null;
	
	/*************************************************
	 * --- PUBLIC
	 *************************************************/
	
	/** 
	 * Initialize the validator with the endpoint cache, the internal ip flag and an optional exclude expression.
	 */
	public void initialize(IEndpointCache inEndpointCache, 
						   boolean inVerifyNotInternalIp,
						   String inExcludeRegExp) 
			throws EndpointValidatorException {
		
		// A null cache is refused at setup; isValidEndpoint still guards against null for the case
		// after dispose.
		if (inEndpointCache == null) {
			throw new EndpointValidatorException("Given IEndpointCache is null."); 
		}
		m_endpointCache = inEndpointCache;
		m_verifyNotInternalIp = inVerifyNotInternalIp;
		
		// A null or blank exclude expression leaves m_excludeRegExp null, which turns the exclude
		// check off.
		if ( (inExcludeRegExp != null) && (inExcludeRegExp.trim().length() > 0)) {
			try {
				m_excludeRegExp = Pattern.compile(inExcludeRegExp);
			} catch (PatternSyntaxException e) {
				throw new EndpointValidatorException("Regular expression pattern <" 
							+ inExcludeRegExp 
							+ "> is not correct, please check it. "
							+ "ErrorMsg: " 
							+ e.getMessage(),
							e);
			}
		}
		
		
		// Pre compile internal ip expression
		try {
			m_internalIpRegExp = Pattern.compile(INTERNAL_IP_REGEXP);
		} catch (PatternSyntaxException e) {
			throw new EndpointValidatorException("Internal IP Regular expression pattern <" 
					+ INTERNAL_IP_REGEXP 
		 			+ "> is not correct, please check it. "
		 			+ "ErrorMsg: " 
					+ e.getMessage(),
					e);
		}
		
	}
	

	/*************************************************
	 * --- PRIVATE
	 *************************************************/
	
	
	/**
	 * If check/validation should be done for internal ip's
	 * @return True if internal ip's should be verified, else false 
	 */
	private boolean checkForInternalIp() {
		return m_verifyNotInternalIp;
	}
	
	/**
	 * Check if a given expression matches a known internal ip.
	 * @param inEndpoint The endpoint to check
	 * @return True if matches an internal ip expression, otherwise false. 
	 */
	private boolean isInternalIp(String inEndpoint) {
		// matches() needs the whole host to match, so a name like "10.example.com" is not taken
		// for an internal address, while "localhost" only matches exactly.
		Matcher m = m_internalIpRegExp.matcher(inEndpoint);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}
	
	/** 
	 * Find out if an exclude expression is defined. 
	 * @return True if an exclude expression is defined, otherwise false 
	 */
	private boolean hasExcludeRegExp() {
		if (m_excludeRegExp == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Find out if an given endpoint matches the defined exclude expression.  
	 * @param inEndpoint The endpoint to check
	 * @return True if an endpoint matches the exclude expression, otherwise false
	 */
	private boolean isEndpointInExcludeRegExp(String inEndpoint) {
		if (m_excludeRegExp == null) {
			return false;
		}
		
		// When an exclude expression exists, a null endpoint counts as excluded, so it is never
		// treated as valid.
		if (inEndpoint == null) {
			return true;
		}
		
		// Whole-string matching: the expression must describe the full host, not just part of it.
		Matcher m = m_excludeRegExp.matcher(inEndpoint);
		if (m.matches()) {
			// Cannot validate this endpoint anyway. 
			return true;
		} else {
			return false;
		}
	}
	
	
	/*************************************************
	 * --- from IEndpointValidator
	 *************************************************/

	/**
	 * @see IEndpointValidator#isValidEndpoint(String)
	 */
	@Override
	public boolean isValidEndpoint(String inEndpoint) {
		if (inEndpoint == null) {
			LOG.warn("Given endpoint was null -> Invalid");
			return false;
		}
		
		if (m_endpointCache == null) {
			LOG.warn("Endpoint cache is null, all endpoints will be considered invalid.");
			return false;
		}
		
		// An empty cache makes every endpoint invalid, so proxying stays off until the cache has
		// been populated.
		if (m_endpointCache.isEmpty()) {
			LOG.warn("Endpoint cache is empty, all endpoints will be considered invalid.");
			return false;
		}
		
		// NOTE: In Ipv6 endpoint addresses can be in the format: [1FFF:0000:0A88:85A3:0000:0000:AC1F:8001]
		if (inEndpoint.indexOf('[') >= 0) {
			// Might be an IPV6 address -> get rid of [] for cache detection
			inEndpoint = inEndpoint.replace('[',' ');
			inEndpoint = inEndpoint.replace(']',' ');
		} 
		inEndpoint = inEndpoint.trim();

		// Is the given endpoint in the cache or not -> if not allow no proxying
		if (!m_endpointCache.contains(inEndpoint)) {
			if (LOG.isDebugEnabled()) {
				StringBuilder buf = new StringBuilder();
				buf.append("Endpoint: <");
				buf.append(inEndpoint);
				buf.append("> is not in the list of valid endpoints -> not valid");
				LOG.debug(buf.toString());
			}
			return false;
		}
		
		// Shall internal ip's be validated?
		if (checkForInternalIp()) {
			// Yes, check if the given endpoint is an internal ip
			if (isInternalIp(inEndpoint)) {
				if (LOG.isDebugEnabled()) {
					StringBuilder buf = new StringBuilder();
					buf.append("Endpoint: <");
					buf.append(inEndpoint);
					buf.append("> is an internal ip address -> not valid");
					LOG.debug(buf.toString());
				}
				return false;
			}
		}
		
		// Check if any exclude expression is configured
		if (hasExcludeRegExp()) {
			// Do the check
			if (isEndpointInExcludeRegExp(inEndpoint)) {
				if (LOG.isDebugEnabled()) {
					StringBuilder buf = new StringBuilder();
					buf.append("Endpoint: <");
					buf.append(inEndpoint);
					buf.append("> matches the exclude regular expr. -> not valid");
					LOG.debug(buf.toString());
				}
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * @see IEndpointValidator#dispose()
	 */
	@Override
	public void dispose() {
		// After dispose the null cache makes isValidEndpoint refuse every endpoint instead of
		// failing.
		if (m_endpointCache != null) {
			m_endpointCache = null;
		}
		
		if (m_excludeRegExp != null) {
			m_excludeRegExp = null;
		}
	}

	
}
