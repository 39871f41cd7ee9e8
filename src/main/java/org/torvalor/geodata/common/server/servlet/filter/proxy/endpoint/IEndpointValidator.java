package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

/** 
 * Class that can check is an enpoint is valid or not. 
 * 
 * Instances of this interface are an addition to the cache. One might wish to define
 * endpoints that are have excluded proxying that can still be cached.  
 */
public interface IEndpointValidator {
		
	/**
	 * Is a given endpoint valid or not
	 * 
	 * @param inEndpoint The endpoint to check. Can be null
	 * 
	 * @return True if the endpoint can be proxied, otherwise false
	 */
	public boolean isValidEndpoint(String inEndpoint);

	/**
	 * Cleanup 
	 */
	public void dispose();
}
