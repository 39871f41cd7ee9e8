/*
 * Keeps an in-memory set of endpoint host names read from the proxy_endpoint table and answers
 * case-insensitive lookups on it. Populating and refreshing both run one full load that builds a
 * fresh set and swaps it in. Readers therefore never see a half-filled set, and a failed load
 * leaves the previous hosts in place.
 */
package org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.app.data.DataHandlerException;
import org.torvalor.geodata.common.server.app.data.IDataHandler;

/**
 * Endpoint cache holding the host names of the database table proxy_endpoint.
 */
public class DbEndpointCache implements IEndpointCache {

	private static final Log LOG = LogFactory.getLog(DbEndpointCache.class);

	private static final String SELECT_HOSTS = "SELECT host FROM proxy_endpoint";

	private final IDataHandler m_dataHandler;

	/** The cached host names, lower case; replaced whole on each load. */
	private volatile Set<String> m_hosts = new HashSet<String>();

	/**
	 * @param inDataHandler Gives the database connections.
	 */
	public DbEndpointCache(IDataHandler inDataHandler) {
		m_dataHandler = inDataHandler;
	}

	@Override
	public void populate() throws EndpointCacheException {
		load();
	}

	@Override
	public void refresh() throws EndpointCacheException {
		load();
	}

	private void load() throws EndpointCacheException {
		Set<String> hosts = new HashSet<String>();
		Connection conn = null;
		try {
			conn = m_dataHandler.getConnection();
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(SELECT_HOSTS);
				while (rs.next()) {
					String host = rs.getString(1);
					if (host != null) {
						// Hosts are trimmed and lower-cased with Locale.ROOT, the same
						// normalization contains applies, so a stored " Example.org" matches a
						// query for "EXAMPLE.org". Null rows are skipped.
						hosts.add(host.trim().toLowerCase(Locale.ROOT));
					}
				}
			} finally {
				// Closing the statement also closes its result set.
				stmt.close();
			}
		} catch (SQLException e) {
			throw new EndpointCacheException("Unable to read the proxy endpoints.", e);
		} catch (DataHandlerException e) {
			throw new EndpointCacheException("Unable to get a database connection.", e);
		} finally {
			m_dataHandler.releaseConnection(conn);
		}

		// The volatile field makes the new set visible to other threads at once.
		m_hosts = hosts;
		LOG.info("Endpoint cache loaded with " + hosts.size() + " hosts.");
	}

	@Override
	public boolean contains(String inEndpoint) {
		if (inEndpoint == null) {
			return false;
		}
		return m_hosts.contains(inEndpoint.trim().toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean isEmpty() {
		return m_hosts.isEmpty();
	}

	@Override
	public void dispose() {
		// An empty set rather than null keeps contains and isEmpty usable after disposal.
		m_hosts = new HashSet<String>();
	}
}
