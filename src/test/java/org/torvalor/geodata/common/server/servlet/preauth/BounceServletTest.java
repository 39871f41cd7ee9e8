/*
 * Tests the login and logout bounce servlets, both AbstractBounceServlet subclasses configured
 * with target.hosts.allow. Login redirects to targetUrl only when its host is on that list and its
 * scheme is accepted. Logout invalidates the session, expires the configured cookies and answers
 * with a page that refreshes to the target or to the default URL.
 */
package org.torvalor.geodata.common.server.servlet.preauth;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

public class BounceServletTest {

	private static MockServletConfig config(String... inParams) {
		MockServletConfig config = new MockServletConfig("Bounce");
		// The allow list is shared by every servlet in this file; the blank entry between the
		// commas is dropped and the others trimmed.
		config.addInitParameter("target.hosts.allow", "localhost, ,www.example.org");
		for (int i = 0; i < inParams.length; i += 2) {
			config.addInitParameter(inParams[i], inParams[i + 1]);
		}
		return config;
	}

	private static MockHttpServletResponse get(AbstractBounceServlet inServlet, MockHttpServletRequest inReq,
			String inTarget) throws Exception {
		if (inTarget != null) {
			inReq.addParameter("targetUrl", inTarget);
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		inServlet.service(inReq, res);
		return res;
	}

	@Test
	public void loginRedirectsOnlyToAllowedHosts() throws Exception {
		LoginBounceServlet login = new LoginBounceServlet();
		login.init(config());
		// An allowed target is redirected with 302 exactly as given, port, path and query
		// included.
		MockHttpServletResponse ok = get(login, new MockHttpServletRequest("GET", "/login"), "http://localhost:8080/a?b=c");
		Assert.assertEquals(302, ok.getStatus());
		Assert.assertEquals("http://localhost:8080/a?b=c", ok.getRedirectedUrl());

		// Host names compare ignoring case. An unlisted host, the ftp scheme, a bare host without
		// scheme and a missing targetUrl all get 403.
		Assert.assertEquals(302, get(login, new MockHttpServletRequest("GET", "/"), "https://WWW.example.org/").getStatus());
		Assert.assertEquals(403, get(login, new MockHttpServletRequest("GET", "/"), "http://evil.example/").getStatus());
		Assert.assertEquals(403, get(login, new MockHttpServletRequest("GET", "/"), "ftp://localhost/").getStatus());
		Assert.assertEquals(403, get(login, new MockHttpServletRequest("GET", "/"), "localhost").getStatus());
		Assert.assertEquals(403, get(login, new MockHttpServletRequest("GET", "/"), null).getStatus());
	}

	@Test
	public void logoutExpiresCookiesAndInvalidatesSession() throws Exception {
		LogoutBounceServlet logout = new LogoutBounceServlet();
		// Cookies named SMSESSION and csrftoken are to be expired on the domain example.org.
		logout.init(config("logout.target.default.url", "http://localhost:8080/", "logout.cookie.names",
				"SMSESSION,csrftoken", "logout.cookie.domain", "example.org"));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/logout");
		MockHttpSession session = new MockHttpSession();
		req.setSession(session);
		// The request's cookie name is lower case and it has its own path, which must carry over
		// to the expiring cookie.
		Cookie sm = new Cookie("smsession", "abc");
		sm.setPath("/app");
		req.setCookies(sm, new Cookie("other", "keep"));

		MockHttpServletResponse res = get(logout, req, null);
		Assert.assertEquals(200, res.getStatus());
		Assert.assertTrue(session.isInvalid());
		// Only the request cookie whose name matches, ignoring case, is sent back; csrftoken is
		// absent from the request and "other" is not configured, so neither is set. It gets max
		// age 0, the request cookie's path and the configured domain, and the page refreshes to
		// the default URL.
		Assert.assertEquals(1, res.getCookies().length);
		Cookie expired = res.getCookie("smsession");
		Assert.assertEquals(0, expired.getMaxAge());
		Assert.assertEquals("/app", expired.getPath());
		Assert.assertEquals("example.org", expired.getDomain());
		Assert.assertTrue(res.getContentAsString().contains("URL=http://localhost:8080/\""));
	}

	@Test
	public void logoutTargetMustBeAllowedAndIsEscaped() throws Exception {
		LogoutBounceServlet logout = new LogoutBounceServlet();
		logout.init(config("logout.target.default.url", "http://localhost:8080/", "logout.cookie.names", "SMSESSION"));
		// Logout checks targetUrl against the same allow list as login.
		Assert.assertEquals(403, get(logout, new MockHttpServletRequest("GET", "/"), "http://evil.example/").getStatus());
		// The quote, ">" and "<" in the target are written as HTML entities in the refresh URL.
		MockHttpServletResponse res = get(logout, new MockHttpServletRequest("GET", "/"), "http://localhost/?a=\"><b");
		Assert.assertTrue(res.getContentAsString().contains("URL=http://localhost/?a=&quot;&gt;&lt;b\""));
	}

	@Test
	public void initParamErrors() {
		// Logout init is refused when the default target URL is missing or when the cookie names
		// hold only blanks and commas.
		String[][] bad = { { "logout.cookie.names", "SMSESSION" },
				{ "logout.target.default.url", "http://localhost/", "logout.cookie.names", " , " } };
		for (String[] params : bad) {
			try {
				new LogoutBounceServlet().init(config(params));
				Assert.fail();
			} catch (ServletException expected) {
			}
		}
		try {
			// Login init without target.hosts.allow is refused.
			new LoginBounceServlet().init(new MockServletConfig());
			Assert.fail("target.hosts.allow is required");
		} catch (ServletException expected) {
		}
	}
}
