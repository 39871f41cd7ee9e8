package org.torvalor.geodata.common.server.servlet.preauth;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointValidatorException;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.IEndpointValidator;

/**
 * Validates redirect target urls.
 * Restricts redirect targets to white listed hosts.
 */
public class RedirectTargetValidator implements IEndpointValidator {
	private static final Log LOG = LogFactory.getLog(RedirectTargetValidator.class);
	private Set<String> m_allowedHosts = null;
	
	/**
	 * Sets up the validator by supplying a set of valid hostnames that this object 
	 * will compare {@code String} targetUrls against. Targets that do not have the 
	 * matching host will be regarded as invalid and not approved.
	 * @param inAllowedHosts Set of white listed valid hostnames.
	 * @throws EndpointValidatorException if {@code inAllowedHosts} is null or empty.
	 */
	public void initialize(final Set<String> inAllowedHosts) throws EndpointValidatorException {
		// An empty white list is refused so the validator can never approve everything by default.
		if (inAllowedHosts == null
			|| inAllowedHosts.size() == 0) {
			throw new EndpointValidatorException("No allowed hosts given."); //$NON-NLS-1$
		}
		
		m_allowedHosts = inAllowedHosts;
	}

	@Override
    public boolean isValidEndpoint(final String inTargetUrl) {
		URL target = null;
		try {
			// java.net.URL accepts only schemes with a known handler; others fail here as
			// malformed rather than at the protocol check.
			target = new URL(inTargetUrl);
		} catch(MalformedURLException e) {
			StringBuilder buf = new StringBuilder();
			buf.append("Target url value was malformed. ("); //$NON-NLS-1$
			buf.append(inTargetUrl);
			buf.append("). Msg: "); //$NON-NLS-1$
			buf.append(e.getMessage());
			LOG.warn(buf.toString());
			return false;
		}
		
		// Only accept plain http(s) - we don't care about other cases 
		// such as login to ftp targets.
		if (!("http".equalsIgnoreCase(target.getProtocol())) //$NON-NLS-1$  
			&& !("https".equalsIgnoreCase(target.getProtocol()))) { //$NON-NLS-1$
			StringBuilder buf = new StringBuilder();
			buf.append("Invalid protocol in target url. Protocol: "); //$NON-NLS-1$
			buf.append(target.getProtocol());
			buf.append(". Url: "); //$NON-NLS-1$
			buf.append(inTargetUrl);
			LOG.warn(buf.toString());			
			return false;
		}
		
		// Check host - we don't care about port.
		String targetHost = target.getHost();
		if (targetHost != null 
				&& targetHost.trim().length() > 0) {
			boolean valid = isHostNameValid(targetHost);
			
			// Do some logging if not valid host.
			if (!valid) {
				StringBuilder buf = new StringBuilder();
				buf.append("Invalid target hostname <"); //$NON-NLS-1$
				buf.append(targetHost);
				buf.append(">. Url: "); //$NON-NLS-1$
				buf.append(inTargetUrl);
				LOG.warn(buf.toString());
			} else if (LOG.isTraceEnabled()) {
				StringBuilder buf = new StringBuilder();
				buf.append("Valid target hostname <"); //$NON-NLS-1$
				buf.append(targetHost);
				buf.append(">. Url: "); //$NON-NLS-1$
				buf.append(inTargetUrl);
				LOG.trace(buf.toString());
			}
			
			return valid;
		} else {
			StringBuilder buf = new StringBuilder();
			buf.append("No host information in target url. Url: "); //$NON-NLS-1$
			buf.append(inTargetUrl);
			LOG.warn(buf.toString());
			return false;
		}
	}

	/**
	 * Checks hostname by comparing against the set of valid hosts.
	 * @param inHostName The host name.
	 * @return True if acceptable, otherwise false - not accepted, not approved.
	 */
	@SuppressWarnings("nls")
	private boolean isHostNameValid(final String inHostName) {
		if (m_allowedHosts == null 
			|| m_allowedHosts.size() == 0) {
			// Only reachable if initialize was skipped or dispose was called, since initialize
			// rejects empty sets.
			LOG.error("No allowed hosts configured, did you call initialize()...");
			return false;
		}
		if (inHostName == null) {
			return false;
		}
		
		// The host name is lower-cased before lookup.
		return m_allowedHosts.contains(inHostName.toLowerCase());
	}

	@Override
    public void dispose() {
		if (m_allowedHosts != null) {
			// The set is cleared in place, which also empties the caller's set since it was stored
			// by reference.
			m_allowedHosts.clear();
			m_allowedHosts = null;
		}
	}
}
