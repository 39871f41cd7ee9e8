/*
 * Checks RoleFilter's role test. status() builds a filter from the optional
 * "rolefilter.allowed.roles" list, wraps a mock request in a UserDetailRequestWrapper whose
 * UserDetailsImpl holds the given roles, and returns the response status. It also asserts that the
 * chain was reached only on 200.
 */
package org.torvalor.geodata.common.server.servlet.filter.security;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.torvalor.geodata.common.server.security.UserDetailsImpl;

public class RoleFilterTest {

	private static int status(String inAllowedRoles, String... inUserRoles) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		if (inAllowedRoles != null) {
			config.addInitParameter("rolefilter.allowed.roles", inAllowedRoles);
		}
		RoleFilter filter = new RoleFilter();
		filter.init(config);

		UserDetailsImpl user = new UserDetailsImpl();
		user.setUserName("alice");
		user.setRoles(Arrays.asList(inUserRoles));
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(new UserDetailRequestWrapper(new MockHttpServletRequest("GET", "/preauth/"), user), res, chain);
		Assert.assertEquals(res.getStatus() == 200, chain.getRequest() != null);
		return res.getStatus();
	}

	@Test
	public void userInAllowedRolePasses() throws Exception {
		// " admin, ,editor " shows that entries are trimmed and blank ones dropped, and that
		// matching ignores case: the user role "Editor" matches the allowed "editor".
		Assert.assertEquals(200, status(" admin, ,editor ", "viewer", "Editor"));
	}

	@Test
	public void userWithoutAllowedRoleIsForbidden() throws Exception {
		// None of the user's roles is in the list, so the request is refused with 403.
		Assert.assertEquals(403, status("admin,editor", "viewer"));
	}

	@Test
	public void noAllowedRolesDeniesEveryone() throws Exception {
		// Without the parameter, or with only blanks and commas, the allowed list is empty and
		// even "admin" is refused; an empty list denies rather than allows.
		Assert.assertEquals(403, status(null, "admin"));
		Assert.assertEquals(403, status(" , ", "admin"));
	}
}
