package org.torvalor.geodata.web.siteminder.sessionfilter;

import org.junit.Assert;
import org.junit.Test;

public class SiteminderSessionCacheTest {

	// TODO implement unit test cases
	@Test
	public void testInitialize() {
		// Every test fails until it is written, so the suite reports these as failures.
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testDispose() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetHeadersForSession() {
		Assert.fail("Not yet implemented");
	}

}
