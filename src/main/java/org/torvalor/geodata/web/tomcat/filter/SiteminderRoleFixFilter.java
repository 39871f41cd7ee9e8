package org.torvalor.geodata.web.tomcat.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Wrap requests so that the role header returns its first non-empty value,
 * mapped through the configured profile mappings. Values without a mapping
 * are returned unchanged.
 *
 */
public class SiteminderRoleFixFilter implements Filter {
	
	private Log log = LogFactory.getLog(SiteminderRoleFixFilter.class);
	
	/**
	 * Init parameter that replaces the default header name "role".
	 */
	private final static String ROLEHEADERKEY_PARAM = "roleHeaderKey";
	/**
	 * Init parameter with comma-separated key=value pairs, e.g. "admin=Administrator,gst=Guest".
	 */
	private final static String PROFILEMAPPINGS_PARAM = "profileMappings";
	
	private String roleHeaderKey = "role";
	
	private Map<String, String> profileMappings = new HashMap<String, String>();
	
	/**
	 * Only values in this set may be mapping targets; keys are not checked.
	 */
	private Set<String> validProfiles;

	/**
	 * 
	 * Default constructor
	 * 
	 */
	public SiteminderRoleFixFilter() {
		/*
		 * To avoid unintended mappings from a configuration file a mapping is
		 * only accepted if the mapped value is valid.
		 */
		validProfiles = new HashSet<String>();
		validProfiles.add("Administrator");
		validProfiles.add("UserAdmin");
		validProfiles.add("Reviewer");
		validProfiles.add("Editor");
		validProfiles.add("Guest");
		log.info("Valid mapped values: " + validProfiles);
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		if (log.isDebugEnabled()) {
			log.debug("Wrap request in SiteminderRoleFixRequestWrapper");
		}
		
		// The same mappings map is shared by every wrapper this filter creates.
		SiteminderRoleFixRequestWrapper wrapper = new SiteminderRoleFixRequestWrapper((HttpServletRequest) request, roleHeaderKey, profileMappings);		
		chain.doFilter(wrapper, response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {

		String tmpRoleHeaderKey = fConfig.getInitParameter(ROLEHEADERKEY_PARAM);
		
		// Check what role header key to use (e.g. role)
		if (tmpRoleHeaderKey != null && tmpRoleHeaderKey.length() > 0) {
			roleHeaderKey = tmpRoleHeaderKey;
			log.info("Init with '" + roleHeaderKey + "' as role header key. Value was found in filter config.");
		} else {
			log.info("Init with default value (" + roleHeaderKey + ") as role header key. No filter config found.");
		}
		
		String tmpProfileMappings = fConfig.getInitParameter(PROFILEMAPPINGS_PARAM);
		
		// Mappings are cleared only when the parameter has content, so an absent parameter leaves
		// the map empty.
		if (tmpProfileMappings != null && tmpProfileMappings.length() > 0) {
			profileMappings.clear();
			
			/*
			 * Initialize from init parameter 
			 */
			for (String keyValue : tmpProfileMappings.split(",")) {
				// A pair with more than one '=' or with nothing before or after it fails the
				// length check and is skipped. With "a=" split drops the trailing empty item,
				// which also gives one part.
				String[] parts = keyValue.split("=");
				
				if (parts.length == 2) {
					String key = parts[0];
					String value = parts[1];
					
					// The match against valid profiles is case-sensitive.
					if (validProfiles.contains(value)) {
						log.info("Add profile mapping " + key + " => " + value);
						// Duplicate keys keep the last valid mapping.
						profileMappings.put(key, value);						
					} else {
						log.info("Ignoring mapping '" + key + "' => '" + value + "' since mapped value '" + value + "' is not valid.");
					}
					
				} else {
					log.warn("Ignoring mapping '" + keyValue + "' since it does not contain key=value");
				}
			}
		}
		
		log.info("Profile mappings: " + profileMappings);
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

}
