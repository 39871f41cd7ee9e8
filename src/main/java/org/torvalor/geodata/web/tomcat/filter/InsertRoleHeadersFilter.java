/*
 * Makes each request that passes this filter report a configured list of values for one header, by
 * wrapping the request before passing it down the chain. The header name and the value list are
 * set once in init from filter parameters, falling back to "role" and the constructor's six
 * defaults. The same list object is then handed to each request wrapper, so all requests see the
 * same values.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Create request wrapper to add headers to tomcat requests
 *
 */
public class InsertRoleHeadersFilter implements Filter {

	private Log log = LogFactory.getLog(InsertRoleHeadersFilter.class);
	
	private final static String ROLEHEADERKEY_PARAM = "roleHeaderKey";
	private final static String ROLEVALUES_PARAM = "roleValues";
	
	private String roleHeaderKey = "role";
	
	/**
	 * Order matters: the wrapper returns element 0 from getHeader and the whole list, in order,
	 * from getHeaders, and null entries are kept.
	 */
	private List<String> roleValues = new ArrayList<String>();

	public InsertRoleHeadersFilter() {
		// Create some default values for this header
		roleValues.add(null);
		roleValues.add(null);
		roleValues.add("");
		roleValues.add("pelle");
		roleValues.add(null);
		roleValues.add(null);
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletRequest wrapRequest = new InsertRoleHeadersRequestWrapper(httpRequest, roleHeaderKey, roleValues);
		chain.doFilter(wrapRequest, response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		String tmpRoleHeaderKey = fConfig.getInitParameter(ROLEHEADERKEY_PARAM);
		if (tmpRoleHeaderKey != null && tmpRoleHeaderKey.length() > 0) {
			roleHeaderKey = tmpRoleHeaderKey;
		}

		// Entries are not trimmed, "null" is matched ignoring case, and String.split drops
		// trailing empty entries; for example "null,,admin" gives [null, "", "admin"], while
		// "admin,," gives just ["admin"].
		String tmpRoleValues = fConfig.getInitParameter(ROLEVALUES_PARAM);
		if (tmpRoleValues != null && tmpRoleValues.length() > 0) {
			String[] tmpValues = tmpRoleValues.split(",");			
			roleValues.clear();
			
			for (String tmpValue : tmpValues) {
				if ("null".equalsIgnoreCase(tmpValue)) {
					roleValues.add(null);
				} else {
					roleValues.add(tmpValue);
				}
			}
		}
		
		log.info("Init with role header key '" + roleHeaderKey + "' and role values " + roleValues);
	}

}
