package org.torvalor.geodata.common.server.security.iprestriction;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.IPRange;

/**
 * Decides which remote addresses are allowed: those matching a regular expression, loopback
 * addresses if localhost is allowed, addresses in the given ranges and the addresses of the
 * allowed host names. A null regular expression allows all addresses.
 */
public class IPRestriction {

	private static final Log LOG = LogFactory.getLog(IPRestriction.class);

	private static final Pattern IPV4_LOOPBACK = Pattern.compile("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

	private Pattern m_ipRegExp = null;

	private boolean m_allowAll = false;

	private boolean m_allowLocalhost = false;

	private List<IPRange> m_ipRanges = null;

	private Set<String> m_allowedAddresses = new HashSet<String>();

	/**
	 * @param inIpRegExp Addresses matching this expression are allowed; null allows all addresses.
	 * @param inAllowedHostNames Host names whose addresses are allowed; may be null.
	 * @param inAllowLocalhost Allow loopback addresses.
	 * @param inIpRanges Allowed ranges; may be null.
	 * @throws IPRestrictionException If the expression is invalid or a host name does not resolve.
	 */
	public void initialize(String inIpRegExp, Set<String> inAllowedHostNames, boolean inAllowLocalhost,
			List<IPRange> inIpRanges) throws IPRestrictionException {
		if (inIpRegExp == null) {
			// With no expression every address passes, even when ranges or host names are also
			// given.
			m_allowAll = true;
			LOG.warn("No ip regexp given, all ip addresses are allowed.");
		} else {
			try {
				m_ipRegExp = Pattern.compile(inIpRegExp);
			} catch (PatternSyntaxException e) {
				throw new IPRestrictionException("Invalid ip regexp: " + inIpRegExp, e);
			}
		}

		m_allowLocalhost = inAllowLocalhost;
		// The list is kept by reference, so later changes by the caller affect later checks.
		m_ipRanges = inIpRanges;

		if (inAllowedHostNames != null) {
			for (String hostName : inAllowedHostNames) {
				try {
					// Names are resolved once here; DNS changes are not seen until initialize runs
					// again. All addresses of a name are taken.
					for (InetAddress address : InetAddress.getAllByName(hostName)) {
						// Addresses are kept as text and compared by exact string, so a remote
						// address must be written the way getHostAddress writes it.
						m_allowedAddresses.add(address.getHostAddress());
					}
				} catch (UnknownHostException e) {
					throw new IPRestrictionException("Unable to resolve allowed host name: " + hostName, e);
				}
			}
		}

		LOG.info("IP restriction: regexp = " + inIpRegExp + ", localhost allowed = " + m_allowLocalhost
				+ ", ranges = " + (m_ipRanges == null ? 0 : m_ipRanges.size())
				+ ", host addresses = " + m_allowedAddresses);
	}

	/**
	 * @param inIp The remote address.
	 * @return True if the address is not allowed.
	 */
	public boolean accessDenied(String inIp) {
		// A missing address is always denied, even when all are allowed.
		if (inIp == null) {
			return true;
		}

		if (m_allowAll) {
			return false;
		}

		// The expression must match the whole address, not just part of it.
		if (m_ipRegExp != null && m_ipRegExp.matcher(inIp).matches()) {
			return false;
		}

		// The checks are alternatives: the first one that allows the address wins.
		if (m_allowLocalhost && isLoopback(inIp)) {
			return false;
		}

		if (m_ipRanges != null) {
			for (IPRange range : m_ipRanges) {
				if (range.contains(inIp)) {
					return false;
				}
			}
		}

		return !m_allowedAddresses.contains(inIp);
	}

	private boolean isLoopback(String inIp) {
		// Any dotted 127.x.y.z address counts as loopback without a lookup.
		if (IPV4_LOOPBACK.matcher(inIp).matches()) {
			return true;
		}

		// A string with ':' is parsed as IPv6 literal, without any name lookup.
		if (inIp.indexOf(':') >= 0) {
			try {
				return InetAddress.getByName(inIp).isLoopbackAddress();
			} catch (UnknownHostException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Releases the configuration.
	 */
	public void dispose() {
		m_ipRegExp = null;
		m_ipRanges = null;
		m_allowedAddresses.clear();
	}
}
