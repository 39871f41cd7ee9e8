/*
 * Exercises SiteminderSessionCache: URL prefix building, dispose() nulling its state, and a
 * session lookup against an in-process HTTP server on the loopback address, where a hit counter
 * shows the second lookup is answered from the cache.
 */
package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SiteminderSessionCacheTest {

	/**
	 * A fresh list per call, because dispose() clears the very list passed to initialize().
	 */
	private static List<String> headers() {
		return new ArrayList<String>(Arrays.asList("SM_USER", "SM_ROLES"));
	}

	@Test
	public void testInitialize() {
		SiteminderSessionCache cache = new SiteminderSessionCache();
		cache.initialize("http://localhost/sm", "smsessionquery", headers(), "SMSESSION");
		Assert.assertEquals("http://localhost/sm?smsessionquery=", cache.m_sessionInfoUrl);
		Assert.assertEquals(headers(), cache.m_headersToFetch);
		Assert.assertEquals("SMSESSION", cache.m_sessionCookieName);

		cache.initialize("http://localhost/sm?a=1", "smsessionquery", headers(), "SMSESSION");
		Assert.assertEquals("http://localhost/sm?a=1&smsessionquery=", cache.m_sessionInfoUrl);
	}

	@Test
	public void testDispose() {
		SiteminderSessionCache cache = new SiteminderSessionCache();
		cache.initialize("http://localhost/sm", "smsessionquery", headers(), "SMSESSION");
		cache.dispose();
		Assert.assertNull(cache.m_sessionCache);
		Assert.assertNull(cache.m_authorizationToSessionId);
		Assert.assertNull(cache.m_headersToFetch);
		Assert.assertNull(cache.m_sessionInfoUrl);
	}

	@Test
	public void testGetHeadersForSession() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system choose a free port, read back later through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sm", exchange -> {
			hits.incrementAndGet();
			// Matches only the query initialize() builds for id "abc"; any other id gets 401,
			// which the cache turns into a null result.
			if (exchange.getRequestURI().getQuery().equals("smsessionquery=abc")) {
				exchange.getResponseHeaders().add("SM_USER", "alice");
				exchange.getResponseHeaders().add("SM_ROLES", "admin");
				// -1 sends no body; the cache reads only the status and headers.
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(401, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			SiteminderSessionCache cache = new SiteminderSessionCache();
			cache.initialize("http://127.0.0.1:" + server.getAddress().getPort() + "/sm", "smsessionquery",
					headers(), "SMSESSION");

			SessionInfo info = cache.getSessionInfoForSession("abc");
			Assert.assertEquals("alice", info.getHeaders().get("SM_USER"));
			Assert.assertEquals("admin", info.getHeaders().get("SM_ROLES"));
			Assert.assertEquals("abc", info.getSessionId());
			Assert.assertEquals("SMSESSION", info.getSessionCookie().getName());

			// Same instance and still one server hit: the second call was served from the cache.
			Assert.assertSame(info, cache.getSessionInfoForSession("abc"));
			Assert.assertEquals(1, hits.get());

			// The unknown id gets 401, so the lookup returns null and nothing is cached.
			Assert.assertNull(cache.getSessionInfoForSession("unknown"));
		} finally {
			server.stop(0);
		}
	}

}
