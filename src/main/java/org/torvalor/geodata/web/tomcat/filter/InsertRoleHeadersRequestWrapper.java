/*
 * Overrides the three header lookups of a wrapped request so that one header name answers from a
 * supplied list of values instead of from the real request. getHeader gives the list's first
 * entry, getHeaders enumerates the whole list, and getHeaderNames appends the header name once per
 * list entry after the real names. Other names pass through to the wrapped request. The list is
 * held by reference, not copied.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InsertRoleHeadersRequestWrapper extends HttpServletRequestWrapper {
	
	private Log log = LogFactory.getLog(InsertRoleHeadersRequestWrapper.class);
	
	private List<String> roleValues;
	
	private String roleHeaderKey;

	/**
	 * 
	 * Create a new role header request
	 * 
	 * @param request The original request
	 * @param roleHeaderKey The key of the role header (eg 'role')
	 * @param roleValues List of values to add to the role header
	 */
	public InsertRoleHeadersRequestWrapper(HttpServletRequest request, String roleHeaderKey, List<String> roleValues) {
		super(request);
		this.roleHeaderKey = roleHeaderKey;
		this.roleValues = roleValues;
	}
	
	/**
	 * @see HttpServletRequest#getHeader(String)
	 */
	@Override
	public String getHeader(String name) {
		// Only an exact, case-sensitive match on the name is replaced, and a real header of that
		// name is never consulted.
		if (roleHeaderKey.equals(name)) {
			log.info("Get fake value for header '" + name + "': " + roleValues.get(0));
			return roleValues.get(0);
		} else {
			return super.getHeader(name);
		}	
	}

	/**
	 * @see HttpServletRequest#getHeaders(String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaders(String name) {
		if (roleHeaderKey.equals(name)) {
			log.info("Generate values for header key '" + name + "': " + roleValues);
			return Collections.enumeration(roleValues);
		} else {
			return super.getHeaders(name);
		}
	}

	/**
	 * @see HttpServletRequest#getHeaderNames()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getHeaderNames() {
		List<String> newHeaderNames = new ArrayList<String>();		
		Enumeration<String> headerNames = super.getHeaderNames();
		
		while (headerNames.hasMoreElements()) {
			newHeaderNames.add(headerNames.nextElement());
		}
		
		log.info("Current header names: " + newHeaderNames);
		
		// With the six default values the name is appended six times, so a caller walking the
		// names and calling getHeader sees the first value six times.
		for (int i = 0; i < roleValues.size(); i++) {
			newHeaderNames.add(roleHeaderKey);
		}
		
		log.info("Appended " + roleValues.size() + " header names (" + roleHeaderKey + ")");
		return Collections.enumeration(newHeaderNames);
	}

}
