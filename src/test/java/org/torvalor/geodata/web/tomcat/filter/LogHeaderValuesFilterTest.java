/*
 * Checks that LogHeaderValuesFilter reads every header through getHeader, in the request's header
 * order, and then passes the very same request on.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LogHeaderValuesFilterTest {

	@Test
	public void readsEveryHeaderThenContinues() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/validate/");
		req.addHeader("SM_USER", "alice");
		req.addHeader("Accept", "text/html");
		final List<String> read = new ArrayList<String>();
		// The anonymous wrapper records the name of each header read.
		HttpServletRequestWrapper recording = new HttpServletRequestWrapper(req) {
			@Override
			public String getHeader(String inName) {
				read.add(inName);
				return super.getHeader(inName);
			}
		};

		MockFilterChain chain = new MockFilterChain();
		LogHeaderValuesFilter filter = new LogHeaderValuesFilter();
		// init accepts a null config.
		filter.init(null);
		filter.doFilter(recording, new MockHttpServletResponse(), chain);

		Assert.assertEquals(Arrays.asList("SM_USER", "Accept"), read);
		Assert.assertSame(recording, chain.getRequest());
	}
}
