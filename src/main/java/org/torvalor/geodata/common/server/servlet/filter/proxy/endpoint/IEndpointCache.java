package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

/**
 * Interface for caches of endpoints
 *
 */
public interface IEndpointCache  {

	/**
	 * Populate the cache
	 * @throws EndpointCacheException
	 */
	public void populate() 
			throws EndpointCacheException;

	/**
	 * Refresh the cache
	 * @throws EndpointCacheException
	 */
	public void refresh() 
			throws EndpointCacheException;
	
	
	/**
	 * Is a given endpoint cached 
	 * 
	 * @param inEndpoint The endpoint to check. Can be null
	 * @return True if the given endpoint i contained in the cache, otherwise false. 
	 */
	public boolean contains(String inEndpoint);
	
	/** Is the cache empty or not */
	public boolean isEmpty();
	
	/**
	 * Cleanup the cache
	 */
	public void dispose();
}
