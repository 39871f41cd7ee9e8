/*
 * Restricts HTTP requests to users holding at least one role from a comma-separated list read at
 * init from the init parameter named by PARAM_ROLES_PARAMETER. init parses that list once into
 * m_allowedRoles. doFilter answers 403 when the list is empty or when the request's isUserInRole
 * accepts none of the listed roles, and otherwise passes the request on. Non-HTTP requests skip
 * every check, and after destroy the empty role state makes hasRoles report false.
 */
package org.torvalor.geodata.common.server.servlet.filter.security;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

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
import org.torvalor.geodata.common.server.servlet.filter.FilterUtil;

public class RoleFilter implements Filter
{
	private static final Log LOG = LogFactory.getLog(RoleFilter.class);

	private static final String PARAM_ROLES_PARAMETER = "rolefilter.allowed.roles";

	/** Set of allowed roles.*/
	private Set<String> m_allowedRoles = null;

	private String m_filterName = null;

	public RoleFilter() {}

	@Override
	public void init(FilterConfig inFilterConfig) throws ServletException
	{
		m_filterName = inFilterConfig.getFilterName();
		// Falls back to a fixed name so log and warning messages carry a label even when the
		// container supplies none.
		if (m_filterName == null)
		{
			m_filterName = "RoleFilter";
		}

		LOG.info("************ Start initialize '" + m_filterName + "' ***********");

		String allowedRoles = inFilterConfig.getInitParameter(PARAM_ROLES_PARAMETER);
		// A missing or blank parameter gives an empty set rather than null, so init still succeeds
		// but the filter then denies every HTTP request.
		m_allowedRoles = createAllowedRoleSet(allowedRoles);

		if (hasRoles() == true)
		{
			LOG.info("Allowed roles: " + m_allowedRoles.toString());
		}
		else
		{
			LOG.warn("Allowed roles: Empty role list, all request will be denied access");
		}

		LOG.info("************ Done initialize '" + m_filterName + "' ***********");
	}

	@Override
	public void destroy()
	{
		if (m_allowedRoles != null)
		{
			m_allowedRoles.clear();
			m_allowedRoles = null;
		}
	}

	@Override
	public void doFilter(ServletRequest inRequest, ServletResponse inResponse, FilterChain inChain) throws IOException, ServletException
	{
		// Skip if not a http request
		if (inRequest instanceof HttpServletRequest == false)
		{
			inChain.doFilter(inRequest, inResponse);
			return;
		}

		HttpServletRequest req = (HttpServletRequest) inRequest;
		HttpServletResponse res = (HttpServletResponse) inResponse;

		// An empty role list means deny-all: each HTTP request gets 403 and the chain is never
		// called.
		if (hasRoles() == false)
		{
			StringBuilder msg = new StringBuilder();
			msg.append(m_filterName);
			msg.append(" has no allowed roles defined, all requests will be denied. Request URI: ");
			msg.append(req.getRequestURI());
			LOG.warn(msg.toString());

			// flushBuffer commits the error response, and the return keeps the request from
			// reaching the chain.
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			res.flushBuffer();
			return;
		}

		if (isUserInAllowedRole(req) == false)
		{
			StringBuilder log = new StringBuilder();
			log.append(m_filterName);
			log.append(" denied request (403) due to invalid role permission for user.");
			log.append(FilterUtil.getRequestDetails(req));
			LOG.info(log.toString());

			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			res.flushBuffer();
			return;
		}

		inChain.doFilter(inRequest, inResponse);
	}

	/**
	 * Splits on commas, trims each piece and drops blank ones, and the set collapses duplicates.
	 * For example " admin, ,editor,admin" gives {admin, editor}, while null or whitespace-only
	 * input gives an empty set.
	 */
	private Set<String> createAllowedRoleSet(String inAllowedRoles)
	{
		Set<String> allowedRoleSet = new HashSet<String>();

		if (inAllowedRoles != null && inAllowedRoles.trim().length() > 0)
		{
			// Split roles on comma
			String[] parts = inAllowedRoles.split(",");

			if (parts != null && parts.length > 0)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String roleTmp = parts[i];

					if (roleTmp != null)
					{
						String roleName = roleTmp.trim();

						if (roleName.length() > 0)
						{
							allowedRoleSet.add(roleName);
						}
					}
				}
			}
		}

		return allowedRoleSet;
	}

	private boolean hasRoles()
	{
		boolean hasRoles = false;

		if (m_allowedRoles != null && m_allowedRoles.size() > 0)
		{
			hasRoles = true;
		}

		return hasRoles;
	}

	/**
	 * Stops at the first allowed role the request confirms through isUserInRole, so the set's
	 * iteration order cannot change the result. How a role matches is decided by the request: when
	 * it is a UserDetailRequestWrapper, the comparison ignores case.
	 */
	private boolean isUserInAllowedRole(HttpServletRequest inReq)
	{
		// NOTE: Empty role list will result in failure
		if (hasRoles() == false)
		{
			return false;
		}

		boolean found = false;

		for (String allowedRole : m_allowedRoles)
		{
			if (allowedRole == null)
			{
				continue;
			}

			if (inReq.isUserInRole(allowedRole) == true)
			{
				if (LOG.isTraceEnabled() == true)
				{
					StringBuilder buf = new StringBuilder();
					buf.append(m_filterName);
					buf.append(" found matching role: ");
					buf.append(allowedRole);
					buf.append(" for request URI: ");
					buf.append(inReq.getRequestURI());
					LOG.trace(buf.toString());
				}

				found = true;
				break;
			}
		}

		return found;
	}
}
