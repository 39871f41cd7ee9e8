package org.torvalor.geodata.common.server.servlet.preauth;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for performing login redirects - restricts target hosts by white list, 
 * so this cannot/must not be used as an open redirect.
 */
public class LoginBounceServlet extends AbstractBounceServlet {
	/** Serial version info. */
	private static final long serialVersionUID = 1L;

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	@Override
    protected void processRequest(final HttpServletRequest req, final HttpServletResponse resp)
        	throws ServletException, IOException {
		// Any present target must pass the white list; a missing target is also refused here,
		// unlike in the logout servlet which falls back to a default.
		if (!isTargetValid(req)) {
			StringBuilder warn = new StringBuilder("Invalid target, sending 403 Forbidden response. Target: ");
			warn.append(getTargetUrlValue(req));
			getLog().warn(warn.toString());
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid target");
			resp.flushBuffer();
			return;
		}
		
		String target = getTargetUrlValue(req);
		
		// Only reached once the host is white listed and the scheme is http or https.
		resp.sendRedirect(target);
		resp.flushBuffer();
	}	
}
