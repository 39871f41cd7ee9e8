/*
 * Checks that SiteminderPreAuthMockFilter turns each init parameter into a request header on the
 * request it passes down the chain.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SiteminderPreAuthMockFilterTest {

	@Test
	public void initParamsBecomeRequestHeaders() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("SM_USER", "mockuser");
		config.addInitParameter("SM_ROLES", "editor");
		SiteminderPreAuthMockFilter filter = new SiteminderPreAuthMockFilter();
		filter.init(config);

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/mock/");
		// A client-sent SM_USER must be replaced by the configured value, while unrelated headers
		// such as Accept pass through.
		req.addHeader("SM_USER", "intruder");
		req.addHeader("Accept", "text/html");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, new MockHttpServletResponse(), chain);

		HttpServletRequest injected = (HttpServletRequest) chain.getRequest();
		Assert.assertEquals("mockuser", injected.getHeader("SM_USER"));
		Assert.assertEquals("editor", injected.getHeader("SM_ROLES"));
		Assert.assertEquals("text/html", injected.getHeader("Accept"));
		// No cookies appear when the incoming request had none.
		Assert.assertNull(injected.getCookies());
	}
}
