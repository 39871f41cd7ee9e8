/*
 * Runs InsertRoleHeadersFilter and then SiteminderRoleFixFilter on a request that already has
 * role=real. It then inspects the request the last filter hands on, whose role header should be
 * the first non-empty inserted value translated through profileMappings.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class InsertRoleHeadersFilterTest {

	/** Runs InsertRoleHeadersFilter then SiteminderRoleFixFilter, as web.xml chains them. */
	private static HttpServletRequest chain(String inRoleValues, String inMappings) throws Exception {
		MockFilterConfig insertConfig = new MockFilterConfig();
		// Null leaves roleValues unset, so the filter's default applies.
		if (inRoleValues != null) {
			insertConfig.addInitParameter("roleValues", inRoleValues);
		}
		InsertRoleHeadersFilter insert = new InsertRoleHeadersFilter();
		insert.init(insertConfig);

		MockFilterConfig fixConfig = new MockFilterConfig();
		fixConfig.addInitParameter("profileMappings", inMappings);
		SiteminderRoleFixFilter fix = new SiteminderRoleFixFilter();
		fix.init(fixConfig);

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/roles/");
		req.addHeader("role", "real");
		MockFilterChain last = new MockFilterChain();
		// The lambda makes the second filter the rest of the first filter's chain.
		FilterChain next = (r, s) -> fix.doFilter(r, s, last);
		insert.doFilter(req, new MockHttpServletResponse(), next);
		return (HttpServletRequest) last.getRequest();
	}

	@Test
	public void firstNonEmptyRoleIsMapped() throws Exception {
		HttpServletRequest req = chain("null,,NULL,admin,guest", "admin=Administrator,guest=Guest");
		Assert.assertEquals("Administrator", req.getHeader("role"));
		// getHeaders lists the five inserted values in order, with both "null" and "NULL" turned
		// into null and without the original "real". getHeaderNames repeats "role" six times.
		Assert.assertEquals(Arrays.asList(null, "", null, "admin", "guest"), Collections.list(req.getHeaders("role")));
		Assert.assertEquals(6, Collections.frequency(Collections.list(req.getHeaderNames()), "role"));
	}

	@Test
	public void defaultRoleValuesAndUnmappedRole() throws Exception {
		// The default role value has no mapping here, so it reaches the end unchanged.
		Assert.assertEquals("pelle", chain(null, "admin=Administrator").getHeader("role"));
	}

	@Test
	public void mappingsToInvalidProfilesAreRejected() throws Exception {
		// Mappings to root, to lower-case administrator and to a value holding '=' are all
		// dropped, so admin stays as it is. In the second case the valid mapping to Editor is
		// used.
		Assert.assertEquals("admin", chain(",admin", "admin=root,admin=administrator,admin=Reviewer=x").getHeader("role"));
		Assert.assertEquals("Editor", chain(",admin", "admin=root,admin=Editor").getHeader("role"));
	}
}
