/*
 * Tests SiteminderSessionFilter against a JDK HttpServer at /sm that plays the sign-in service.
 * For the ALICE Basic credentials or the query smsessionquery=s1, the server returns an SMSESSION
 * cookie with SM_USER and SM_ROLES headers; otherwise it returns a bare 401. The tests cover the
 * form flow (redirect to login, then headers injected from a session cookie), the basic flow with
 * a challenge cookie, ignored paths, the disabled mode and the required siteminderUrl.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

public class SiteminderSessionFilterTest {

	private static final String ALICE = Base64.getEncoder().encodeToString("alice:pw".getBytes(StandardCharsets.ISO_8859_1));

	private HttpServer m_server;
	private String m_url;

	@Before
	public void setUp() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/sm", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String query = exchange.getRequestURI().getQuery();
			if (("Basic " + ALICE).equals(auth) || "smsessionquery=s1".equals(query)) {
				// The value "s1==" ends in '=' signs, so the filter must keep everything after the
				// first '=' of the cookie pair.
				exchange.getResponseHeaders().add("Set-Cookie", "SMSESSION=s1==; Path=/");
				exchange.getResponseHeaders().add("SM_USER", "alice");
				exchange.getResponseHeaders().add("SM_ROLES", "admin");
				// Length -1 sends no body; close() below finishes the exchange.
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(401, -1);
			}
			exchange.close();
		});
		m_server.start();
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/sm";
	}

	@After
	public void tearDown() {
		m_server.stop(0);
	}

	private SiteminderSessionFilter filter(String... inParams) throws ServletException {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("siteminderUrl", m_url);
		for (int i = 0; i < inParams.length; i += 2) {
			config.addInitParameter(inParams[i], inParams[i + 1]);
		}
		SiteminderSessionFilter filter = new SiteminderSessionFilter();
		filter.init(config);
		return filter;
	}

	/**
	 * The servlet path equals the URI, and the query a=1 makes the target URL built by the filter
	 * carry a query.
	 */
	private static MockHttpServletRequest request(String inUri) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", inUri);
		req.setServletPath(inUri);
		req.setQueryString("a=1");
		return req;
	}

	@Test
	public void formAuthRedirectsToLoginThenInjectsSessionHeaders() throws Exception {
		SiteminderSessionFilter filter = filter();
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(request("/siteminder/"), res, chain);
		// Without SMSESSION the chain is never called. The redirect goes to siteminderUrl with
		// targetUrl set to the encoded full request URL; the mock's default localhost on port 80
		// leaves the port out.
		Assert.assertNull(chain.getRequest());
		Assert.assertEquals(m_url + "?targetUrl=" + URLEncoder.encode("http://localhost/siteminder/?a=1", "UTF-8"),
				res.getRedirectedUrl());

		MockHttpServletRequest withSession = request("/siteminder/");
		withSession.setCookies(new Cookie("SMSESSION", "s1"));
		// Cookie s1 makes the server accept the session query, so its headers are injected.
		filter.doFilter(withSession, new MockHttpServletResponse(), chain);
		HttpServletRequest injected = (HttpServletRequest) chain.getRequest();
		Assert.assertEquals("alice", injected.getHeader("SM_USER"));
		// The injected headers must show through getHeaders and getHeaderNames as well, not only
		// through getHeader.
		Assert.assertEquals("admin", injected.getHeaders("SM_ROLES").nextElement());
		Assert.assertTrue(java.util.Collections.list(injected.getHeaderNames()).contains("SM_USER"));

		MockHttpServletRequest unknown = request("/siteminder/");
		unknown.setCookies(new Cookie("SMSESSION", "gone"));
		MockHttpServletResponse relogin = new MockHttpServletResponse();
		// For an unknown session the server answers 401, and the filter sends the user back to
		// login with a 302.
		filter.doFilter(unknown, relogin, new MockFilterChain());
		Assert.assertEquals(302, relogin.getStatus());
	}

	@Test
	public void basicAuthOpensSessionWithTheChallengeCookie() throws Exception {
		SiteminderSessionFilter filter = filter("authType", "basic", "requireChallengeCookie", "true",
				"challengeCookie", "SMCHALLENGE=YES");

		MockHttpServletResponse none = new MockHttpServletResponse();
		filter.doFilter(request("/b/"), none, new MockFilterChain());
		Assert.assertEquals(401, none.getStatus());
		// The test server never sends WWW-Authenticate, so this challenge comes from the filter
		// itself.
		Assert.assertEquals("Basic realm=\"SiteminderSimulator\"", none.getHeader("WWW-Authenticate"));

		MockHttpServletRequest noCookie = request("/b/");
		noCookie.addHeader("Authorization", "Basic " + ALICE);
		MockHttpServletResponse challenged = new MockHttpServletResponse();
		// Valid credentials are still refused while the challenge cookie is missing.
		filter.doFilter(noCookie, challenged, new MockFilterChain());
		Assert.assertEquals(401, challenged.getStatus());

		MockHttpServletRequest wrong = request("/b/");
		wrong.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:bad".getBytes()));
		// A lower-case name and value still count as the configured SMCHALLENGE=YES, so here only
		// the wrong password causes the 401.
		wrong.setCookies(new Cookie("smchallenge", "yes"));
		MockHttpServletResponse denied = new MockHttpServletResponse();
		filter.doFilter(wrong, denied, new MockFilterChain());
		Assert.assertEquals(401, denied.getStatus());

		MockHttpServletRequest ok = request("/b/");
		ok.addHeader("Authorization", "Basic " + ALICE);
		ok.setCookies(new Cookie("smchallenge", "yes"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(ok, res, chain);
		Assert.assertEquals(200, res.getStatus());
		// On success the filter copies the session cookie to the response with its full value.
		Assert.assertEquals("s1==", res.getCookie("SMSESSION").getValue());
		HttpServletRequest injected = (HttpServletRequest) chain.getRequest();
		Assert.assertEquals("alice", injected.getHeader("SM_USER"));
		// Downstream, the Cookie header lists the client's cookies first and then the new session.
		Assert.assertEquals("smchallenge=yes; SMSESSION=s1==", injected.getHeader("Cookie"));
	}

	@Test
	public void ignorePathsAndDisabledModePassThrough() throws Exception {
		// Spaces and empty entries in the list are ignored, and a trailing * matches by prefix.
		SiteminderSessionFilter filter = filter("ignorePaths", " /siteminder/public/*, ,/open ");
		// "/OPEN" passing shows that ignored paths match without regard to case.
		for (String uri : new String[] { "/siteminder/public/x.html", "/OPEN" }) {
			MockFilterChain chain = new MockFilterChain();
			filter.doFilter(request(uri), new MockHttpServletResponse(), chain);
			Assert.assertNotNull(uri, chain.getRequest());
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Without a '*', "/open" matches only itself, so "/open/x" is still sent to login.
		filter.doFilter(request("/open/x"), res, new MockFilterChain());
		Assert.assertEquals(302, res.getStatus());

		// The raw URI climbs out of the public prefix with "..", but the servlet path is the
		// resolved /siteminder/secure/. The 302 shows that ignore rules go by the servlet path.
		MockHttpServletRequest up = request("/siteminder/public/../secure/");
		up.setServletPath("/siteminder/secure/");
		MockHttpServletResponse upRes = new MockHttpServletResponse();
		filter.doFilter(up, upRes, new MockFilterChain());
		Assert.assertEquals(302, upRes.getStatus());

		MockFilterConfig disabled = new MockFilterConfig();
		// The value "disabled" turns the filter into a pass-through.
		disabled.addInitParameter("siteminderUrl", "disabled");
		SiteminderSessionFilter off = new SiteminderSessionFilter();
		off.init(disabled);
		MockFilterChain chain = new MockFilterChain();
		off.doFilter(request("/siteminder/"), new MockHttpServletResponse(), chain);
		Assert.assertNotNull(chain.getRequest());
	}

	@Test(expected = ServletException.class)
	public void siteminderUrlIsRequired() throws ServletException {
		new SiteminderSessionFilter().init(new MockFilterConfig());
	}
}
