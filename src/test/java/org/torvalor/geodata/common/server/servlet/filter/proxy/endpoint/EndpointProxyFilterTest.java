/*
 * Tests EndpointProxyFilter against an in-memory H2 table of allowed hosts. setUp fills the table,
 * loads it into a DbEndpointCache and stores the cache in a mock servlet context. filter() then
 * adds an EndpointValidator built on the same cache before initialising the filter from that
 * context. Each request carries either a target URL in the "url" parameter or a "reload"
 * parameter, and each test checks the status code and whether the request reached the chain.
 */
package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.torvalor.geodata.common.server.app.data.DbDataHandler;

public class EndpointProxyFilterTest {

	/**
	 * Connection that sql() runs on; because DB_CLOSE_DELAY=-1 keeps the named in-memory database
	 * alive across tests, tearDown drops the table so the next setUp can create it again.
	 */
	private Connection m_keepAlive;
	private DbEndpointCache m_cache;
	private MockServletContext m_ctx;

	@Before
	public void setUp() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:endpoints;DB_CLOSE_DELAY=-1");
		m_keepAlive = ds.getConnection();
		// Hosts are stored with mixed case; the first test requests "example.ORG" against the
		// stored 'Example.org', so the lookup ignores case.
		sql("CREATE TABLE proxy_endpoint (host VARCHAR(255) PRIMARY KEY)");
		sql("INSERT INTO proxy_endpoint VALUES ('Example.org'), ('10.1.2.3'), ('db.internal')");

		m_cache = new DbEndpointCache(new DbDataHandler(ds));
		// The cache must be populated before any filter is built; rows added later are seen only
		// after refresh or a reload request.
		m_cache.populate();
		m_ctx = new MockServletContext();
		m_ctx.setAttribute(EndpointProxyUtil.ENDPOINT_CACHE_CONTEXT_KEY, m_cache);
	}

	@After
	public void tearDown() throws Exception {
		sql("DROP TABLE proxy_endpoint");
		m_keepAlive.close();
	}

	private void sql(String inSql) throws Exception {
		try (Statement stmt = m_keepAlive.createStatement()) {
			stmt.execute(inSql);
		}
	}

	/**
	 * inVerifyNotInternalIp and the inExclude regular expression go to the validator. The init
	 * parameters name the request parameters for the target URL and for reload, and the role that
	 * reload needs.
	 */
	private EndpointProxyFilter filter(boolean inVerifyNotInternalIp, String inExclude) throws Exception {
		EndpointValidator validator = new EndpointValidator();
		validator.initialize(m_cache, inVerifyNotInternalIp, inExclude);
		m_ctx.setAttribute(EndpointProxyUtil.ENDPOINT_VALIDATOR_CONTEXT_KEY, validator);
		MockFilterConfig config = new MockFilterConfig(m_ctx, "EndpointProxyFilter");
		config.addInitParameter("endpointproxyfilter.endpoint.parameter", "url");
		config.addInitParameter("endpointproxyfilter.reload.parameter", "reload");
		config.addInitParameter("endpointproxyfilter.reload.role", "admin");
		EndpointProxyFilter filter = new EndpointProxyFilter();
		filter.init(config);
		return filter;
	}

	private static MockHttpServletResponse run(EndpointProxyFilter inFilter, String inParam, String inValue,
			String inRole) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/endpoint/");
		req.addParameter(inParam, inValue);
		if (inRole != null) {
			req.addUserRole(inRole);
		}
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = new MockHttpServletResponse();
		inFilter.doFilter(req, res, chain);
		// The request counts as passed through exactly when the status stayed 200 and nothing was
		// committed; a refusal must not also reach the chain.
		Assert.assertEquals(res.getStatus() == 200 && !res.isCommitted(), chain.getRequest() != null);
		return res;
	}

	private static int status(EndpointProxyFilter inFilter, String inUrl) throws Exception {
		return run(inFilter, "url", inUrl, null).getStatus();
	}

	@Test
	public void onlyCachedHostsAreProxied() throws Exception {
		EndpointProxyFilter filter = filter(false, null);
		Assert.assertEquals(200, status(filter, "http://example.ORG/path?q=1"));
		Assert.assertEquals(403, status(filter, "http://example.com/"));
		Assert.assertEquals(403, status(filter, "ftp://example.org/"));
		Assert.assertEquals(403, status(filter, "not a url"));
		// With internal-address checking off and no exclude pattern, a private IP and a .internal
		// name pass as long as they are cached.
		Assert.assertEquals(200, status(filter, "http://10.1.2.3/"));
		Assert.assertEquals(200, status(filter, "http://db.internal/"));
	}

	@Test
	public void internalIpAndExcludeExpressionAreRefused() throws Exception {
		EndpointProxyFilter filter = filter(true, ".*\\.internal");
		Assert.assertEquals(403, status(filter, "http://10.1.2.3/"));
		Assert.assertEquals(403, status(filter, "http://db.internal/"));
		Assert.assertEquals(200, status(filter, "http://example.org/"));
	}

	@Test
	public void reloadNeedsTheReloadRole() throws Exception {
		EndpointProxyFilter filter = filter(false, null);
		// The row is added after populate, so the cache does not know it yet and the host gets
		// 403.
		sql("INSERT INTO proxy_endpoint VALUES ('new.example')");
		Assert.assertEquals(403, status(filter, "http://new.example/"));

		// A reload by a user whose role is only "viewer" gets 403 and leaves the cache unchanged.
		Assert.assertEquals(403, run(filter, "reload", "", "viewer").getStatus());
		Assert.assertFalse(m_cache.contains("new.example"));

		// The "admin" role matches endpointproxyfilter.reload.role; the reply body holds "reload
		// ok" and the new host is then allowed.
		MockHttpServletResponse res = run(filter, "reload", "", "admin");
		Assert.assertTrue(res.getContentAsString().contains("reload ok"));
		Assert.assertEquals(200, status(filter, "http://new.example/"));
	}

	@Test
	public void emptyCacheRefusesAll() throws Exception {
		// After refresh reads an empty table the cache is empty, and an empty cache refuses every
		// host rather than allowing all.
		sql("DELETE FROM proxy_endpoint");
		m_cache.refresh();
		Assert.assertTrue(m_cache.isEmpty());
		Assert.assertEquals(403, status(filter(false, null), "http://example.org/"));
	}
}
