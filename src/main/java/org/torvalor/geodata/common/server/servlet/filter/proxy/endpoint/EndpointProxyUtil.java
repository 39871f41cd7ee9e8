package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

import javax.servlet.ServletContext;

/**
 * Utility with various static constants. 
 *
 */
public class EndpointProxyUtil {

	/*************************************************
	 * --- KEYS
	 *************************************************/
	
	/** The key for getting the endpoint validator from the servlet context */
	public static final String ENDPOINT_VALIDATOR_CONTEXT_KEY = "__" + IEndpointValidator.class.getName() + "__";

	/** The key for getting the endpoint cache from the servlet context */
	public static final String ENDPOINT_CACHE_CONTEXT_KEY = "__" + IEndpointCache.class.getName() + "__";

	
	/*************************************************
	 * --- PUBLIC 
	 *************************************************/
	
	/**
	 * Get the endpoint validator from the context
	 * @param inContext The servlet context containing the validator
	 * @return The endpoint validator or null if not in context
	 */
	public static IEndpointValidator getEndpointValidator(ServletContext inContext) {
		// Returns null when nothing has been stored under the key; callers must check for that.
		return (IEndpointValidator) inContext.getAttribute(ENDPOINT_VALIDATOR_CONTEXT_KEY);
	}

	/**
	 * Get the endpoint cache from the context
	 * @param inContext The servlet context containing the cache
	 * @return The endpoint cache or null if not in context
	 */
	public static IEndpointCache getEndpointCache(ServletContext inContext) {
		return (IEndpointCache) inContext.getAttribute(ENDPOINT_CACHE_CONTEXT_KEY);
	}

}
