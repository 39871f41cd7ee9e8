/*
 * Tests CSRFFilter with a ServletCtxCSRFManager built from properties: paths under /csrf/ are
 * protected except /csrf/open.html, and only POST, PUT and DELETE are checked. setUp stores the
 * manager in the servlet context and initialises the filter from it. It then runs the session
 * listener on one shared session so the manager holds a token, which it keeps in m_token. Every
 * request made by request() carries that session. The tests cover the token cookie handed out on
 * GET, the parameter and header checks on protected methods, and init failing without a manager.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.owasp;

import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.torvalor.geodata.common.server.security.owasp.csrf.impl.CSRFHttpSessionListener;
import org.torvalor.geodata.common.server.security.owasp.csrf.impl.ServletCtxCSRFManager;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFUtil;

public class CSRFFilterTest {

	private MockServletContext m_ctx;
	private CSRFFilter m_filter;
	private MockHttpSession m_session;
	private String m_token;

	@Before
	public void setUp() throws ServletException {
		Properties props = new Properties();
		props.setProperty("esapi.CSRF.protect", "true");
		props.setProperty("esapi.CSRF.protected.1", "/csrf/*");
		props.setProperty("esapi.CSRF.unprotected.1", "/csrf/open.html");
		props.setProperty("esapi.CSRF.protectedmethods", "POST,PUT,DELETE");
		ServletCtxCSRFManager manager = new ServletCtxCSRFManager();
		manager.initialize(props);

		m_ctx = new MockServletContext();
		m_ctx.setAttribute(CSRFUtil.CSRFMANAGER_CTX_KEY, manager);
		m_filter = new CSRFFilter();
		m_filter.init(new MockFilterConfig(m_ctx, "CSRFFilter"));

		m_session = new MockHttpSession(m_ctx);
		// The listener is invoked by hand for the shared session before the token is read, so that
		// getTokenValue finds a token for it; the assertion requires one.
		new CSRFHttpSessionListener().sessionCreated(new HttpSessionEvent(m_session));
		m_token = manager.getTokenValue(request("GET", "/csrf/"));
		Assert.assertNotNull(m_token);
	}

	private MockHttpServletRequest request(String inMethod, String inUri) {
		MockHttpServletRequest req = new MockHttpServletRequest(m_ctx, inMethod, inUri);
		// The servlet path is set to the URI because protection is decided on the servlet path, as
		// the "/other/../csrf/" case below shows.
		req.setServletPath(inUri);
		req.setSession(m_session);
		return req;
	}

	private MockHttpServletResponse run(MockHttpServletRequest inReq) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		m_filter.doFilter(inReq, res, chain);
		// A request reaches the chain exactly when the status stayed 200.
		Assert.assertEquals(res.getStatus() == 200, chain.getRequest() != null);
		return res;
	}

	@Test
	public void getHandsOutTokenCookieAndPostNeedsTheToken() throws Exception {
		// A GET on a protected path sets a "csrftoken" cookie holding the session's token, with
		// path "/".
		Cookie cookie = run(request("GET", "/csrf/")).getCookie("csrftoken");
		Assert.assertEquals(m_token, cookie.getValue());
		Assert.assertEquals("/", cookie.getPath());

		// A cookie left over with another value is overwritten by the session's current token.
		MockHttpServletRequest stale = request("GET", "/csrf/");
		stale.setCookies(new Cookie("csrftoken", "from-an-expired-session"));
		Assert.assertEquals(m_token, run(stale).getCookie("csrftoken").getValue());

		// A POST without a token, or with a wrong "CSRFToken" parameter, gets 403; only the
		// session's token lets it through.
		Assert.assertEquals(403, run(request("POST", "/csrf/")).getStatus());

		MockHttpServletRequest wrong = request("POST", "/csrf/");
		wrong.addParameter("CSRFToken", "forged");
		Assert.assertEquals(403, run(wrong).getStatus());

		MockHttpServletRequest post = request("POST", "/csrf/");
		post.addParameter("CSRFToken", m_token);
		Assert.assertEquals(200, run(post).getStatus());
	}

	@Test
	public void unprotectedPagesMethodsAndSessionlessRequestsPass() throws Exception {
		// /other/ is not protected and open.html is excluded, so POST passes both; PUT is a
		// protected method and gets 403.
		Assert.assertEquals(200, run(request("POST", "/other/")).getStatus());
		Assert.assertEquals(200, run(request("POST", "/csrf/open.html")).getStatus());
		Assert.assertEquals(403, run(request("PUT", "/csrf/page")).getStatus());
		// The raw URI starts with /other/ but the servlet path is /csrf/, and the servlet path
		// decides, so the request is checked and refused.
		MockHttpServletRequest up = request("POST", "/other/../csrf/");
		up.setServletPath("/csrf/");
		Assert.assertEquals(403, run(up).getStatus());
		// PATCH is not in esapi.CSRF.protectedmethods and passes. A request with no session passes
		// even on a protected path with a protected method.
		Assert.assertEquals(200, run(request("PATCH", "/csrf/page")).getStatus());
		MockHttpServletRequest sessionless = new MockHttpServletRequest(m_ctx, "POST", "/csrf/");
		sessionless.setServletPath("/csrf/");
		Assert.assertEquals(200, run(sessionless).getStatus());
	}

	@Test
	public void ajaxRequestsAreCheckedAgainstTheHeaderOnly() throws Exception {
		// For a request with an "X-CSRFToken" header, the header alone is enough.
		MockHttpServletRequest ajax = request("POST", "/csrf/");
		ajax.addHeader("X-CSRFToken", m_token);
		Assert.assertEquals(200, run(ajax).getStatus());

		// When the header is present and wrong, a correct "CSRFToken" parameter does not save the
		// request: only the header is checked.
		MockHttpServletRequest forged = request("POST", "/csrf/");
		forged.addHeader("X-CSRFToken", "forged");
		forged.addParameter("CSRFToken", m_token);
		Assert.assertEquals(403, run(forged).getStatus());
	}

	@Test(expected = ServletException.class)
	public void initFailsWithoutManager() throws ServletException {
		// The context has no manager under CSRFMANAGER_CTX_KEY, so init must throw
		// ServletException.
		new CSRFFilter().init(new MockFilterConfig(new MockServletContext(), "CSRFFilter"));
	}
}
