/*
 * Tests RedirectFilter and RedirectResponseWrapper. With redirectUrl set, every request is
 * redirected and the chain is never called; without it, requests pass through untouched.
 */
package org.torvalor.geodata.web.tomcat.filter;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RedirectFilterTest {

	@Test
	public void redirectsEveryRequestToTheConfiguredUrl() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("redirectUrl", "http://localhost:8080/");
		RedirectFilter filter = new RedirectFilter();
		filter.init(config);

		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		// A POST is redirected too.
		filter.doFilter(new MockHttpServletRequest("POST", "/redirect/x"), res, chain);
		Assert.assertEquals("http://localhost:8080/", res.getRedirectedUrl());
		Assert.assertNull(chain.getRequest());
	}

	@Test
	public void withoutUrlRequestsPassThrough() throws Exception {
		RedirectFilter filter = new RedirectFilter();
		filter.init(new MockFilterConfig());
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(new MockHttpServletRequest("GET", "/redirect/"), res, chain);
		Assert.assertNotNull(chain.getRequest());
		Assert.assertNull(res.getRedirectedUrl());
	}

	@Test
	public void responseWrapperRedirectsOnCreation() {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The constructor alone sends the redirect and commits the response.
		new RedirectResponseWrapper(res, "http://localhost:8080/start");
		Assert.assertEquals("http://localhost:8080/start", res.getRedirectedUrl());
		Assert.assertTrue(res.isCommitted());

		MockHttpServletResponse untouched = new MockHttpServletResponse();
		// A null URL leaves the response uncommitted.
		new RedirectResponseWrapper(untouched, null);
		Assert.assertFalse(untouched.isCommitted());
	}
}
