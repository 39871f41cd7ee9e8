/*
 * Tests HttpHeaderAuthenticationFilter, which builds user details from request headers named in
 * the propertyToHeader mapping and passes on a wrapped request that reports that user and those
 * roles. Every filter here maps userName, roles and email to SM_ headers and requires SM_USER.
 * Extra init parameters turn on caching of the details, either per pre-authentication session
 * cookie or in the HTTP session. pass() runs one request and returns the request the chain
 * received, so assertions see the wrapper.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.preauth;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class HttpHeaderAuthenticationFilterTest {

	/**
	 * Comma-separated property=header pairs; the property names must be known to the filter, as
	 * the "nickName" case in initParamErrors shows.
	 */
	private static final String MAPPING = "userName=SM_USER,roles=SM_ROLES,email=SM_EMAIL";

	/**
	 * inParams are name/value pairs added after the fixed mapping and required header, so the
	 * array must have an even length.
	 */
	private static HttpHeaderAuthenticationFilter filter(String... inParams) throws ServletException {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("propertyToHeader", MAPPING);
		config.addInitParameter("requiredHeaders", "SM_USER");
		for (int i = 0; i < inParams.length; i += 2) {
			config.addInitParameter(inParams[i], inParams[i + 1]);
		}
		HttpHeaderAuthenticationFilter filter = new HttpHeaderAuthenticationFilter();
		filter.init(config);
		return filter;
	}

	/**
	 * A null argument leaves that header out, which is how a missing header is simulated.
	 */
	private static MockHttpServletRequest request(String inUser, String inRoles) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/preauth/");
		if (inUser != null) {
			req.addHeader("SM_USER", inUser);
		}
		if (inRoles != null) {
			req.addHeader("SM_ROLES", inRoles);
		}
		return req;
	}

	private static HttpServletRequest pass(HttpHeaderAuthenticationFilter inFilter, MockHttpServletRequest inReq)
			throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		inFilter.doFilter(inReq, res, chain);
		Assert.assertEquals(200, res.getStatus());
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	public void headersBecomeRemoteUserAndRoles() throws Exception {
		// SM_USER becomes both the remote user and the principal name; SM_ROLES "admin,editor" is
		// split on commas, so "editor" is a role and "viewer" is not.
		HttpServletRequest req = pass(filter(), request("alice", "admin,editor"));
		Assert.assertEquals("alice", req.getRemoteUser());
		Assert.assertEquals("alice", req.getUserPrincipal().getName());
		Assert.assertTrue(req.isUserInRole("editor"));
		Assert.assertFalse(req.isUserInRole("viewer"));
	}

	@Test
	public void missingRequiredHeaderIsForbidden() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		// SM_USER is missing, so the filter answers 403 and the chain is never reached.
		filter().doFilter(request(null, "admin"), res, chain);
		Assert.assertEquals(403, res.getStatus());
		Assert.assertNull(chain.getRequest());
	}

	@Test
	public void initParamErrors() throws ServletException {
		HttpHeaderAuthenticationFilter filter = new HttpHeaderAuthenticationFilter();
		try {
			// An empty config has no propertyToHeader and is refused with ServletException.
			filter.init(new MockFilterConfig());
			Assert.fail("propertyToHeader is required");
		} catch (ServletException expected) {
		}

		try {
			// Session caching needs a validationHeader, and that header must be one of the mapped
			// ones; "SM_OTHER" is not.
			filter("useSessionCaching", "true");
			Assert.fail("validationHeader is required with session caching");
		} catch (ServletException expected) {
		}

		try {
			filter("useSessionCaching", "true", "validationHeader", "SM_OTHER");
			Assert.fail("validationHeader must be mapped");
		} catch (ServletException expected) {
		}

		MockFilterConfig config = new MockFilterConfig();
		// An unknown property name in the mapping raises IllegalArgumentException instead of
		// ServletException.
		config.addInitParameter("propertyToHeader", "nickName=SM_NICK");
		try {
			filter.init(config);
			Assert.fail("unknown property");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cookieCacheReusesUserDetailsOfThePreauthSession() throws Exception {
		// Details are cached under the value of the SMSESSION cookie.
		HttpHeaderAuthenticationFilter filter = filter("preauthSessionCookieName", "SMSESSION");

		MockHttpServletRequest first = request("alice", "admin");
		first.setCookies(new Cookie("SMSESSION", "s1"));
		pass(filter, first);

		MockHttpServletRequest second = request("bob", "viewer");
		// The cookie name differs only in case and the value is again "s1", so alice's cached
		// details are returned despite bob's headers: the name is matched ignoring case and the
		// cache key is the value.
		second.setCookies(new Cookie("smsession", "s1"));
		Assert.assertEquals("alice", pass(filter, second).getRemoteUser());

		MockHttpServletRequest other = request("bob", "viewer");
		// A new cookie value "s2" misses the cache, so the details are built from the headers and
		// the user is bob.
		other.setCookies(new Cookie("SMSESSION", "s2"));
		Assert.assertEquals("bob", pass(filter, other).getRemoteUser());
	}

	@Test
	public void sessionCacheIsValidatedAgainstTheValidationHeader() throws Exception {
		// Caches details in the HTTP session and checks the cached entry against SM_USER on each
		// request.
		HttpHeaderAuthenticationFilter filter = filter("useSessionCaching", "true", "validationHeader", "SM_USER");
		MockHttpSession session = new MockHttpSession();

		MockHttpServletRequest first = request("alice", "admin");
		first.setSession(session);
		pass(filter, first);
		// The cached details are stored in the session under "IUSERDETAILS_SESSION_KEY".
		Object cached = session.getAttribute("IUSERDETAILS_SESSION_KEY");
		Assert.assertNotNull(cached);

		// SM_USER is unchanged, so the cached object is reused even though the roles header now
		// says "viewer": the user still has "admin" and the same object stays in the session.
		MockHttpServletRequest same = request("alice", "viewer");
		same.setSession(session);
		Assert.assertTrue(pass(filter, same).isUserInRole("admin"));
		Assert.assertSame(cached, session.getAttribute("IUSERDETAILS_SESSION_KEY"));

		// A different SM_USER invalidates the cached entry, so the details are rebuilt from bob's
		// headers and the "admin" role is gone.
		MockHttpServletRequest changed = request("bob", "viewer");
		changed.setSession(session);
		HttpServletRequest req = pass(filter, changed);
		Assert.assertEquals("bob", req.getRemoteUser());
		Assert.assertFalse(req.isUserInRole("admin"));
	}
}
