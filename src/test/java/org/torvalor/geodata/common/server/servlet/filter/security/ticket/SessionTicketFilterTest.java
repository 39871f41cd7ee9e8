/*
 * Tests SessionTicketFilter, which lets a request pass only when a cookie or parameter named by
 * session.ticket.key carries the value session.ticket.value, or lets every request pass in yes-man
 * mode. config() and status() are package-visible because IPOrSessionTicketFilterTest reuses them.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.ticket;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SessionTicketFilterTest {

	/**
	 * inParams are name/value pairs, so the array must have an even length.
	 */
	static MockFilterConfig config(String... inParams) {
		MockFilterConfig config = new MockFilterConfig("TicketFilter");
		for (int i = 0; i < inParams.length; i += 2) {
			config.addInitParameter(inParams[i], inParams[i + 1]);
		}
		return config;
	}

	static int status(SessionTicketFilter inFilter, MockHttpServletRequest inReq) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		inFilter.doFilter(inReq, res, chain);
		// A request reaches the chain exactly when the status stayed 200.
		Assert.assertEquals(res.getStatus() == 200, chain.getRequest() != null);
		return res.getStatus();
	}

	private static SessionTicketFilter filter(String... inParams) throws ServletException {
		SessionTicketFilter filter = new SessionTicketFilter();
		filter.init(config(inParams));
		return filter;
	}

	@Test
	public void ticketInCookieOrParameterPasses() throws Exception {
		SessionTicketFilter filter = filter("session.ticket.key", "ticket", "session.ticket.value", "s3cret");
		// A request with no ticket is refused.
		Assert.assertEquals(403, status(filter, new MockHttpServletRequest()));

		MockHttpServletRequest cookie = new MockHttpServletRequest();
		// The cookie name "TICKET" matches the key "ticket", so cookie names are compared ignoring
		// case.
		cookie.setCookies(new Cookie("TICKET", "s3cret"));
		Assert.assertEquals(200, status(filter, cookie));

		MockHttpServletRequest param = new MockHttpServletRequest();
		param.addParameter("ticket", "s3cret");
		Assert.assertEquals(200, status(filter, param));

		MockHttpServletRequest wrong = new MockHttpServletRequest();
		// A parameter with the right name but the wrong value gets 403.
		wrong.addParameter("ticket", "guess");
		Assert.assertEquals(403, status(filter, wrong));
	}

	@Test
	public void cookieComesBeforeParameter() throws Exception {
		SessionTicketFilter filter = filter("session.ticket.key", "ticket", "session.ticket.value", "s3cret");
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The cookie is checked first and its wrong value "old" decides the result, so the correct
		// parameter is never used.
		req.setCookies(new Cookie("ticket", "old"));
		req.addParameter("ticket", "s3cret");
		Assert.assertEquals(403, status(filter, req));
	}

	@Test
	public void yesManModeAcceptsAnyRequest() throws Exception {
		// "TRUE" in capitals turns yes-man mode on, no ticket value is configured, and a bare
		// request passes.
		SessionTicketFilter filter = filter("session.ticket.key", "ticket", "session.ticket.yes-man.mode", "TRUE");
		Assert.assertEquals(200, status(filter, new MockHttpServletRequest()));
	}

	@Test
	public void initParamErrors() {
		try {
			// Without session.ticket.key, init fails with ServletException.
			filter("session.ticket.value", "s3cret");
			Assert.fail("key is required");
		} catch (ServletException expected) {
		}
		try {
			// The value "@TICKET@" counts as no value, which is refused outside yes-man mode.
			filter("session.ticket.key", "ticket", "session.ticket.value", "@TICKET@");
			Assert.fail("value is required outside yes-man mode");
		} catch (ServletException expected) {
		}
	}

	@Test
	public void uninitializedFilterAnswers500() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// doFilter on a filter that was never initialised answers 500 instead of passing or
		// refusing.
		new SessionTicketFilter().doFilter(new MockHttpServletRequest(), res, new MockFilterChain());
		Assert.assertEquals(500, res.getStatus());
	}
}
