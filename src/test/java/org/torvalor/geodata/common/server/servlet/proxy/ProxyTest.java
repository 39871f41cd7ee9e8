/*
 * Runs the Proxy and BasicAuthProxy servlets against a JDK HttpServer on a free loopback port. The
 * server's /data context logs each request into m_seen and replies with the query it received.
 * config() points proxyEndpoint at that context, and get() sends one GET through the servlet. Each
 * test can then check both the relayed reply and what the backend saw.
 */
package org.torvalor.geodata.common.server.servlet.proxy;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import com.sun.net.httpserver.HttpServer;

public class ProxyTest {

	private HttpServer m_server;
	/**
	 * One entry per backend request, in the form "METHOD URI Authorization"; a missing
	 * Authorization header is written as the word null.
	 */
	private final List<String> m_seen = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later through getAddress().
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/data", exchange -> {
			m_seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization"));
			// getQuery() decodes percent escapes but not '+', so a forwarded "fixed=1&q=a+b%26c"
			// is echoed as "fixed=1&q=a+b&c", the body the first test expects.
			byte[] body = ("answer to " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		m_server.start();
	}

	@After
	public void tearDown() {
		m_server.stop(0);
	}

	private MockServletConfig config(String... inParams) {
		MockServletConfig config = new MockServletConfig("Proxy");
		// The endpoint already carries a query, so the client's parameters must be appended after
		// it with '&'.
		config.addInitParameter("proxyEndpoint",
				"http://127.0.0.1:" + m_server.getAddress().getPort() + "/data?fixed=1");
		for (int i = 0; i < inParams.length; i += 2) {
			config.addInitParameter(inParams[i], inParams[i + 1]);
		}
		return config;
	}

	private static MockHttpServletResponse get(HttpServlet inServlet) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/proxy");
		req.addParameter("q", "a b&c");
		MockHttpServletResponse res = new MockHttpServletResponse();
		inServlet.service(req, res);
		return res;
	}

	@Test
	public void proxyForwardsParametersAndReturnsTheAnswer() throws Exception {
		Proxy proxy = new Proxy();
		proxy.init(config());
		MockHttpServletResponse res = get(proxy);
		Assert.assertEquals(200, res.getStatus());
		Assert.assertEquals("answer to fixed=1&q=a+b&c", res.getContentAsString());
		Assert.assertEquals("text/plain", res.getContentType());
		// getRequestURI() keeps the raw form, which shows the '&' in the value was sent as %26 and
		// that the plain Proxy sends no Authorization.
		Assert.assertEquals("GET /data?fixed=1&q=a+b%26c null", m_seen.get(0));
	}

	@Test
	public void basicAuthProxySendsTheCredentials() throws Exception {
		BasicAuthProxy proxy = new BasicAuthProxy();
		proxy.init(config("userName", "alice", "pwd", "alice-secret"));
		Assert.assertEquals(200, get(proxy).getStatus());
		String expected = "Basic " + Base64.getEncoder().encodeToString("alice:alice-secret".getBytes(StandardCharsets.ISO_8859_1));
		Assert.assertTrue(m_seen.get(0), m_seen.get(0).endsWith(" " + expected));
	}

	@Test
	public void unreachableEndpointIsBadGateway() throws Exception {
		Proxy proxy = new Proxy();
		MockServletConfig config = new MockServletConfig("Proxy");
		// No context serves /missing, so the JDK server answers 404; the proxy is expected to
		// report that backend failure as 502.
		config.addInitParameter("proxyEndpoint", "http://127.0.0.1:" + m_server.getAddress().getPort() + "/missing");
		proxy.init(config);
		Assert.assertEquals(502, get(proxy).getStatus());
	}

	@Test
	public void initParamErrors() {
		// Two bad setups, no proxyEndpoint at all and the literal value @ENDPOINT@; init must
		// throw ServletException for each.
		String[][] bad = { {}, { "proxyEndpoint", "@ENDPOINT@" } };
		for (String[] params : bad) {
			MockServletConfig config = new MockServletConfig("Proxy");
			if (params.length > 0) {
				config.addInitParameter(params[0], params[1]);
			}
			try {
				new Proxy().init(config);
				Assert.fail();
			} catch (ServletException expected) {
			}
		}
		try {
			// config() sets an endpoint but no userName.
			new BasicAuthProxy().init(config());
			Assert.fail("userName is required");
		} catch (ServletException expected) {
		}
	}
}
