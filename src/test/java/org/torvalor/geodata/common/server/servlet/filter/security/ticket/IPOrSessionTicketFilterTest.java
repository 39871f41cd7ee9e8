/*
 * Tests IPOrSessionTicketFilter, which lets a request pass when its remote address passes the IP
 * restriction or when it carries the session ticket. Also tests the pieces that restriction is
 * built from: IPRange parsing and matching of CIDR blocks, and IPRestriction's rules for the
 * regexp, localhost, host names and ranges. Init parameters come from
 * SessionTicketFilterTest.config, and statuses from SessionTicketFilterTest.status, which also
 * asserts that the chain is reached only on 200.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.ticket;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletException;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.torvalor.geodata.common.server.IPRange;
import org.torvalor.geodata.common.server.security.iprestriction.IPRestriction;
import org.torvalor.geodata.common.server.security.iprestriction.IPRestrictionException;

public class IPOrSessionTicketFilterTest {

	private static MockHttpServletRequest from(String inIp) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr(inIp);
		return req;
	}

	@Test
	public void allowedAddressOrTicketPasses() throws Exception {
		IPOrSessionTicketFilter filter = new IPOrSessionTicketFilter();
		filter.init(SessionTicketFilterTest.config("session.ticket.key", "ticket", "session.ticket.value", "s3cret",
				"ip.restriction.regexp", "10\\.10\\.\\d+\\.\\d+", "ip.restriction.ipranges", "10.198.50.0/24  10.198.51.0/24",
				"ip.restriction.localhostallowed", "false"));

		Assert.assertEquals(200, SessionTicketFilterTest.status(filter, from("10.10.1.2")));
		Assert.assertEquals(200, SessionTicketFilterTest.status(filter, from("10.198.51.7")));
		Assert.assertEquals(403, SessionTicketFilterTest.status(filter, from("127.0.0.1")));

		MockHttpServletRequest ticket = from("127.0.0.1");
		ticket.addParameter("ticket", "s3cret");
		Assert.assertEquals(200, SessionTicketFilterTest.status(filter, ticket));
	}

	@Test
	public void initFailsOnBadRangeOrRegexp() {
		// A /33 prefix is longer than 32 bits and "10.(" has an open group; either one makes init
		// fail with ServletException.
		String[][] bad = { { "ip.restriction.ipranges", "10.198.50.0/33" }, { "ip.restriction.regexp", "10.(" } };
		for (String[] param : bad) {
			try {
				new IPOrSessionTicketFilter().init(SessionTicketFilterTest.config("session.ticket.key", "ticket",
						"session.ticket.value", "s3cret", param[0], param[1]));
				Assert.fail(param[1]);
			} catch (ServletException expected) {
			}
		}
	}

	@Test
	public void cidrParsingErrors() {
		// Each block is refused: no prefix, only three octets, octet 256, negative prefix, prefix
		// above 32, letters as octets, letters as prefix.
		for (String block : new String[] { "10.198.50.0", "10.198.50/24", "10.198.256.0/24", "10.198.50.0/-1",
				"10.198.50.0/33", "a.b.c.d/8", "10.198.50.0/x" }) {
			try {
				IPRange.parseCIDRBlock(block);
				Assert.fail(block);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void cidrBoundaries() {
		IPRange range = IPRange.parseCIDRBlock("10.198.50.17/24");
		Assert.assertTrue(range.contains("10.198.50.0"));
		Assert.assertTrue(range.contains("10.198.50.255"));
		Assert.assertFalse(range.contains("10.198.51.0"));
		Assert.assertFalse(range.contains("10.198.49.255"));
		Assert.assertFalse(range.contains("::1"));
		Assert.assertFalse(range.contains("host.example"));
		// A /0 block contains every IPv4 address; a /32 block contains only its own address.
		Assert.assertTrue(IPRange.parseCIDRBlock("0.0.0.0/0").contains("192.0.2.1"));
		Assert.assertTrue(IPRange.parseCIDRBlock("192.0.2.1/32").contains("192.0.2.1"));
		Assert.assertFalse(IPRange.parseCIDRBlock("192.0.2.1/32").contains("192.0.2.2"));
	}

	@Test
	public void nullRegexpAllowsAllButNullAddress() throws Exception {
		IPRestriction restriction = new IPRestriction();
		// With no regexp, any non-null address is allowed, but a null address is denied.
		restriction.initialize(null, null, false, null);
		Assert.assertFalse(restriction.accessDenied("192.0.2.1"));
		Assert.assertTrue(restriction.accessDenied(null));
	}

	@Test
	public void localhostRangeAndHostNameRules() throws Exception {
		IPRestriction local = new IPRestriction();
		local.initialize("10\\.10\\..*", null, true, null);
		Assert.assertFalse(local.accessDenied("127.0.0.1"));
		Assert.assertFalse(local.accessDenied("0:0:0:0:0:0:0:1"));
		Assert.assertFalse(local.accessDenied("::1"));
		Assert.assertTrue(local.accessDenied("192.0.2.1"));
		Assert.assertTrue(local.accessDenied("110.10.0.1"));

		IPRestriction ranges = new IPRestriction();
		ranges.initialize("10\\.10\\..*", null, false,
				Arrays.asList(IPRange.parseCIDRBlock("192.0.2.0/28")));
		Assert.assertTrue(ranges.accessDenied("127.0.0.1"));
		Assert.assertFalse(ranges.accessDenied("192.0.2.15"));
		Assert.assertTrue(ranges.accessDenied("192.0.2.16"));

		IPRestriction hosts = new IPRestriction();
		hosts.initialize("10\\.10\\..*", Collections.singleton("localhost"), false, null);
		Assert.assertFalse(hosts.accessDenied("127.0.0.1"));
		Assert.assertTrue(hosts.accessDenied("127.0.0.2"));
	}

	@Test(expected = IPRestrictionException.class)
	public void invalidRegexpIsRefused() throws Exception {
		// "[" is not a valid pattern, so initialize must throw IPRestrictionException.
		new IPRestriction().initialize("[", null, false, null);
	}
}
