/*
 * Wraps an HTTP request so that the user name, principal and role checks come from a supplied
 * IUserDetails instead of the container. The principal is fixed in the constructor: it is the
 * details object itself when that implements Principal, and otherwise an adapter that calls
 * getUserName on each getName. With null details, all three accessors report no user.
 */
package org.torvalor.geodata.common.server.servlet.filter.security;

import java.security.Principal;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.torvalor.geodata.common.server.security.IUserDetails;

public class UserDetailRequestWrapper extends HttpServletRequestWrapper
{
	IUserDetails m_userDetails = null;
	Principal m_principal = null;

	public UserDetailRequestWrapper(HttpServletRequest inRequest,
			IUserDetails inUserDetails)
	{
		super(inRequest);

		m_userDetails = inUserDetails;

		if (m_userDetails != null)
		{
			if (m_userDetails instanceof Principal)
			{
				m_principal = (Principal)m_userDetails;
			}
			else
			{
				m_principal = new Principal()
				{
					@Override
					public String getName()
					{
						return m_userDetails.getUserName();
					}
				};
			}
		}
	}

	@Override
	public String getRemoteUser()
	{
		String userName = null;
		if (m_userDetails != null)
		{
			userName = m_userDetails.getUserName();
		}

		return userName;
	}

	/**
	 * Compares the role ignoring case against the details' role collection, so "Admin" matches
	 * "ADMIN". A null role, null details, or a null or empty collection yields false.
	 */
	@Override
	public boolean isUserInRole(String inRole)
	{
		if (inRole == null)
		{
			return false;
		}
		else if (m_userDetails == null)
		{
			return false;
		}

		Collection<String> roles = m_userDetails.getRoles();
		if (roles == null || roles.size() == 0)
		{
			return false;
		}

		boolean roleMatch = false;

		for (String role : roles)
		{
			if (inRole.equalsIgnoreCase(role) == true)
			{
				roleMatch = true;
				break;
			}
		}

		return roleMatch;
	}

	@Override
	public Principal getUserPrincipal()
	{
		return m_principal;
	}
}
