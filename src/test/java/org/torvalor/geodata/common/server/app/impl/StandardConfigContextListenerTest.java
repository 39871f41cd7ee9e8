/*
 * Exercises the context listener against an in-memory H2 database bound in a mock JNDI context.
 * One test starts the listener, checks each service it publishes, and checks that shutdown removes
 * them all. The other test checks that startup failures surface as ConfigurationException.
 */
package org.torvalor.geodata.common.server.app.impl;

import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;
import org.torvalor.geodata.common.server.app.data.DataHandlerUtil;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFUtil;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.EncoderUtil;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointProxyUtil;
import org.torvalor.geodata.common.server.upload.spec.UploadUtil;

/**
 * SimpleNamingContextBuilder is deprecated in Spring, hence the suppression.
 */
@SuppressWarnings("deprecation")
public class StandardConfigContextListenerTest {

	private SimpleNamingContextBuilder m_jndi;
	private Connection m_keepAlive;

	@Before
	public void setUp() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections instead
		// of dropping it when the last one closes.
		ds.setURL("jdbc:h2:mem:listener;DB_CLOSE_DELAY=-1");
		m_keepAlive = ds.getConnection();
		m_jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		// Bound under the java:comp/env/ form of the jdbc/geodata name that context() sets as an
		// init parameter.
		m_jndi.bind("java:comp/env/jdbc/geodata", ds);
	}

	@After
	public void tearDown() throws Exception {
		m_keepAlive.close();
		m_jndi.deactivate();
	}

	private static MockServletContext context() {
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("application.config.db.jndi", "jdbc/geodata");
		ctx.addInitParameter("application.config.owasp.security.configuration",
				"src/main/webapp/WEB-INF/owasp-security.properties");
		ctx.addInitParameter("application.config.endpoint.verify.not.internal.ip", "true");
		return ctx;
	}

	@Test
	public void startsAndStopsTheLibrary() throws Exception {
		try (Statement stmt = m_keepAlive.createStatement()) {
			stmt.execute("RUNSCRIPT FROM 'src/main/webapp/WEB-INF/schema.sql'");
			// The loopback row is in the table yet must be refused by the validator, because
			// context() turns on the internal address check.
			stmt.execute("INSERT INTO proxy_endpoint VALUES ('example.org'), ('127.0.0.1')");
		}
		MockServletContext ctx = context();
		StandardConfigContextListener listener = new StandardConfigContextListener();
		listener.contextInitialized(new ServletContextEvent(ctx));

		Assert.assertNotNull(DataHandlerUtil.getDataHandler(ctx));
		// Decoding the entity shows the encoder was enabled by the OWASP properties file.
		Assert.assertEquals("<", EncoderUtil.getEncoder(ctx).canonicalize("&lt;"));
		Assert.assertNotNull(CSRFUtil.getCSRFManager(ctx));
		Assert.assertTrue(UploadUtil.getUploadManager(ctx).getDefaultUploadDir().isDirectory());
		// Upper-case input still matches, since the cache lower-cases both stored and queried
		// hosts.
		Assert.assertTrue(EndpointProxyUtil.getEndpointCache(ctx).contains("EXAMPLE.org"));
		Assert.assertTrue(EndpointProxyUtil.getEndpointValidator(ctx).isValidEndpoint("example.org"));
		Assert.assertFalse(EndpointProxyUtil.getEndpointValidator(ctx).isValidEndpoint("127.0.0.1"));

		listener.contextDestroyed(new ServletContextEvent(ctx));
		// After shutdown none of the six attributes may remain.
		for (String key : new String[] { DataHandlerUtil.DATAHANDLER_CONTEXT_KEY, EncoderUtil.ENCODER_CTX_KEY,
				CSRFUtil.CSRFMANAGER_CTX_KEY, UploadUtil.UPLOADMANAGER_CTX_KEY,
				EndpointProxyUtil.ENDPOINT_CACHE_CONTEXT_KEY, EndpointProxyUtil.ENDPOINT_VALIDATOR_CONTEXT_KEY }) {
			Assert.assertNull(key, ctx.getAttribute(key));
		}
	}

	@Test
	public void startFailures() {
		// No schema script runs in this test, so reading proxy_endpoint is expected to fail.
		MockServletContext noTable = context();
		try {
			new StandardConfigContextListener().contextInitialized(new ServletContextEvent(noTable));
			Assert.fail("no proxy_endpoint table");
		} catch (ConfigurationException expected) {
		}

		MockServletContext noJndi = new MockServletContext();
		noJndi.addInitParameter("application.config.db.jndi", "jdbc/unknown");
		try {
			new StandardConfigContextListener().contextInitialized(new ServletContextEvent(noJndi));
			Assert.fail("unknown data source");
		} catch (ConfigurationException expected) {
		}

		MockServletContext noConfig = context();
		// Adding the parameter again replaces the configuration path and leaves the rest of
		// context() as it is.
		noConfig.addInitParameter("application.config.owasp.security.configuration", "missing.properties");
		try {
			new StandardConfigContextListener().contextInitialized(new ServletContextEvent(noConfig));
			Assert.fail("missing OWASP configuration");
		} catch (ConfigurationException expected) {
		}
	}
}
