/*
 * Tests InputValidationFilter, which takes its encoder from the servlet context. Each test uses an
 * encoder built by ESAPIConfigurator from the webapp's owasp-security.properties. The filter is
 * checked on a header read inside the chain and on a parameter read through both getParameter and
 * getParameterValues.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.owasp;

import java.io.FileInputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.torvalor.geodata.common.server.security.owasp.ESAPIConfigurator;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.EncoderUtil;

public class InputValidationFilterTest {

	/**
	 * Builds a fresh configurator, context and filter on each call; the properties path is
	 * relative, so the tests must run with the module root as working directory.
	 */
	private static InputValidationFilter filter() throws Exception {
		ESAPIConfigurator configurator = new ESAPIConfigurator();
		configurator.initialize(new FileInputStream("src/main/webapp/WEB-INF/owasp-security.properties"));
		MockServletContext ctx = new MockServletContext();
		ctx.setAttribute(EncoderUtil.ENCODER_CTX_KEY, configurator.getEncoder());
		InputValidationFilter filter = new InputValidationFilter();
		filter.init(new MockFilterConfig(ctx, "InputValidationFilter"));
		return filter;
	}

	@Test
	public void doubleEncodedHeaderIsForbidden() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/validate/");
		// "%2527" is encoded twice: "%25" decodes to "%", leaving "%27", which is itself an
		// encoding. The chain reads the header, and such a value must end in 403.
		req.addHeader("X", "%2527");
		MockHttpServletResponse res = new MockHttpServletResponse();
		FilterChain readsHeaders = (r, s) -> ((HttpServletRequest) r).getHeader("X");
		filter().doFilter(req, res, readsHeaders);
		Assert.assertEquals(403, res.getStatus());
	}

	@Test
	public void headersAndParametersAreCanonicalized() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/validate/");
		// Canonicalization turns the percent escape in "a%20b" into "a b" and the entities in
		// "&lt;b&gt;" into "<b>"; both parameter accessors must return the same decoded value.
		req.addHeader("X", "a%20b");
		req.addParameter("p", "&lt;b&gt;");
		final String[] seen = new String[3];
		filter().doFilter(req, new MockHttpServletResponse(), (r, s) -> {
			HttpServletRequest hr = (HttpServletRequest) r;
			seen[0] = hr.getHeader("X");
			seen[1] = hr.getParameter("p");
			seen[2] = hr.getParameterValues("p")[0];
		});
		Assert.assertArrayEquals(new String[] { "a b", "<b>", "<b>" }, seen);
	}

	@Test(expected = ServletException.class)
	public void initFailsWithoutEncoder() throws ServletException {
		// With no encoder under ENCODER_CTX_KEY in the context, init must throw ServletException.
		new InputValidationFilter().init(new MockFilterConfig(new MockServletContext(), "InputValidationFilter"));
	}
}
