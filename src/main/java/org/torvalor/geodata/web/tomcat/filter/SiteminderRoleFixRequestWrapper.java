/*
 * Changes only getHeader for the configured role header: it picks the first non-null, non-empty
 * value among that header's values and passes it through profileMappings, so a role can be
 * renamed. getHeaders and getHeaderNames return the wrapped request's values unmapped, and other
 * header names are passed through. SiteminderRoleFixFilter builds the mapping once in init and
 * hands the same map to each wrapper.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteminderRoleFixRequestWrapper extends HttpServletRequestWrapper {
	
	private Log log = LogFactory.getLog(SiteminderRoleFixRequestWrapper.class);
	
	private String roleHeaderKey;
	
	private Map<String, String> profileMappings;
	
	public SiteminderRoleFixRequestWrapper(HttpServletRequest request, String roleHeaderKey, Map<String, String> profileMappings) {
		super(request);
		
		this.roleHeaderKey = roleHeaderKey;
		this.profileMappings = profileMappings;
		
		if (log.isDebugEnabled()) {			
			log.debug("Initialized. Fix getHeader calls for header key '" + this.roleHeaderKey + "' using profile mappings: " + profileMappings);
		}
	}
	
	/*
	 * Map a value to another
	 */
	private String mapProfile(String profile) {
		
		// A value without a key in the map is returned unchanged; for example, with
		// Admin=Administrator configured, "Admin" becomes "Administrator" and "Editor" stays
		// "Editor".
		if (profileMappings != null && profileMappings.containsKey(profile)) {
			String mapping = profileMappings.get(profile);			
			
			if (log.isDebugEnabled()) {
				log.debug("Map profile '" + profile + "' to '" + mapping + "'");
			}
			
			return mapping;			
		} else {
			if (log.isDebugEnabled()) {
				log.debug("No mapping found for '" + profile + "'. Use it as profile.");
			}
			
			return profile;
		}
	}
	
	@Override
	public String getHeader(String inName) {
		
		// Only an exact, case-sensitive name match is rewritten.
		if (inName != null && roleHeaderKey.equals(inName)) {
				
			return mapProfile(chooseFirstHeaderWithValue(inName));
		} else {
			String value = super.getHeader(inName);

			if (log.isDebugEnabled()) {
				log.debug(inName + " = " + value);
			}
			
			return value;			
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaderNames() {
		log.debug("No op override, call super.getHeaderNames()");
		return super.getHeaderNames();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaders(String name) {
		log.debug("No op override, call super.getHeaders()");
		return super.getHeaders(name);
	}
	
	/*
	 * Iterate values for the given header
	 * Return first non-null and non-empty value
	 */
	@SuppressWarnings("unchecked")
	private String chooseFirstHeaderWithValue(String headerName) {
		Enumeration<String> headerValues = super.getHeaders(headerName);
		
		String headerValue = null;
		int headersCounter = 0;
		
		// Scans the values in order and stops at the first usable one; for the values [null, "",
		// "Guest"] it returns "Guest" and logs it as header #3.
		while (headerValues.hasMoreElements()) {
			headerValue = headerValues.nextElement();
			headersCounter += 1;
			
			if (headerValue != null && headerValue.length() > 0) {
				
				if (log.isInfoEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("first (header #");
					sb.append(headersCounter);
					sb.append(") non-null and not empty value for header '");
					sb.append(headerName).append("' is '").append(headerValue).append("'");
					
					log.info(sb.toString());
				}
				
				return headerValue;
			}
		}
		
		log.debug("All " + headersCounter + " values for header '" + headerName + "' was either null or empty");
		// When no value qualifies, it falls back to the wrapped request's getHeader, which can
		// return null or an empty value, and that result still goes through mapProfile.
		return super.getHeader(headerName);
	}
}
