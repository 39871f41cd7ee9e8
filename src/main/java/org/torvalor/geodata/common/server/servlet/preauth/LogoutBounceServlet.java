package org.torvalor.geodata.common.server.servlet.preauth;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet for performing logout redirects - restricts target hosts by white list, 
 * so this cannot/must not be used as an open redirect.
 */
public class LogoutBounceServlet extends AbstractBounceServlet {
	/** Serial version info. */
	private static final long serialVersionUID = 1L;
	
	/** Names of initparams. */
	private static final String INIT_PARAM_DEFAULT_TARGET_URL = "logout.target.default.url";
	private static final String INIT_PARAM_COOKIES_TO_CLEAN = "logout.cookie.names";
	private static final String INIT_PARAM_COOKIES_DOMAIN = "logout.cookie.domain";
	private static final String INIT_PARAM_COOKIES_PATH = "logout.cookie.path";
	
	private String m_defaultRedirectTargetUrl = null;
	
	private CookieCleaner m_cookieCleaner = null;
	
	private boolean m_invalidateSession = true;
	
	@SuppressWarnings("nls")
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		
		//	Get and validate mandatory init params.
		// 1. Default target URL.
		String defaultTargetUrl = config.getInitParameter(INIT_PARAM_DEFAULT_TARGET_URL);
		// Unlike the redirect target, this default is trusted configuration and is not checked
		// against the allowed hosts.
		if (defaultTargetUrl == null 
			|| defaultTargetUrl.trim().length() == 0
			|| defaultTargetUrl.startsWith("@")) {
			StringBuilder errMsg = new StringBuilder("Missing required init-param: ");
			errMsg.append(INIT_PARAM_DEFAULT_TARGET_URL);
			getLog().fatal(errMsg.toString());
			throw new ServletException(errMsg.toString());
		}
		m_defaultRedirectTargetUrl = defaultTargetUrl.trim();		
		
		// 2. Cookie names to clean. 
		String cookiesToClean = config.getInitParameter(INIT_PARAM_COOKIES_TO_CLEAN);
		if (cookiesToClean == null 
			|| cookiesToClean.trim().length() == 0
			|| cookiesToClean.startsWith("@")) {
			StringBuilder errMsg = new StringBuilder("Missing required init-param: ");
			errMsg.append(INIT_PARAM_COOKIES_TO_CLEAN);
			getLog().fatal(errMsg.toString());
			throw new ServletException(errMsg.toString());
		}
		Set<String> cookieNames	= createSetFromCommaString(cookiesToClean);
		// The raw value may be non-blank yet hold only commas, e.g. ",,", which gives an empty set
		// and must still fail.
		if (cookieNames.size() == 0) {
			getLog().fatal("Empty set of cookies to clean");
			throw new ServletException("Empty set of cookies to clean");
		}

		// 3. Optional parameters. cookie domain and path for response cookie.
		String cookieDomain = config.getInitParameter(INIT_PARAM_COOKIES_DOMAIN);
		String cookiePath = config.getInitParameter(INIT_PARAM_COOKIES_PATH);
		
		//Init cookie cleaner.
		m_cookieCleaner = new CookieCleaner();
		try {
			m_cookieCleaner.initialize(cookieNames, cookieDomain, cookiePath);
		} catch(IllegalArgumentException e) {
			getLog().fatal("Unable to initialize cookie cleaner.", e);
			throw new ServletException("Unable to initialize cookie cleaner.", e);
		}
	}
	
	@Override
    protected void processRequest(final HttpServletRequest req, final HttpServletResponse resp)
        	throws ServletException, IOException {
		// Both headers stop caches from serving the logout page, so cookies are cleared and the
		// session invalidated on every visit.
		resp.addHeader("Cache-Control", "no-cache, must-revalidate"); // HTTP 1.1
		resp.addHeader("Expires", "Sat, 26 Jul 1997 05:00:00 GMT"); // Date in the past
		resp.setContentType("text/html");
		resp.setCharacterEncoding("UTF-8");

		// Cookies are cleared and the session invalidated before the target is checked, so even a
		// request with an invalid target still logs the user out.
		clearCookies(req, resp);
		
		// Invalidate jsession, if allowed.
		if (shouldInvalidateJSession()) {
			try {
				// Get current session only, do not create one.
				HttpSession jsession = req.getSession(false);
				if (jsession != null) {
					// Invalidating an already invalidated session throws IllegalStateException;
					// that is only logged so the logout page is still sent.
					jsession.invalidate();
				}
			} catch(IllegalStateException e) {
				getLog().warn("Unable to invalidate session.", e);
			}
		}
		
		// If target is set, it must be legal, else just redirect to default URL.
		String targetUrl = getTargetUrlValue(req);
		// An empty-string target counts as present here and is then rejected with 403 by
		// isTargetValid, not replaced by the default.
		if (targetUrl != null) {
			if (!isTargetValid(req)) {
				StringBuilder warn = new StringBuilder("Invalid redirect target, sending 403 Forbidden response. Target: ");
				warn.append(getTargetUrlValue(req));
				getLog().warn(warn.toString());
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid target");
				resp.flushBuffer();
				return;
			}
		} else {
			targetUrl = getDefaultTargetUrl();
		}
				
		doOutput(resp, targetUrl);
	}
	
	/**
	 * Output html with target url. Content 'refresh'-ing the page in 30 secs.
	 * @param inRes The response.
	 * @param inTargetUrl The url to redirect/output.
	 * @throws ServletException on error.
	 * @throws IOException - on IO error.
	 */
	@SuppressWarnings("nls")
	private void doOutput(final HttpServletResponse inRes, 
                final String inTargetUrl) 
        throws ServletException, IOException {
		StringBuilder buf = new StringBuilder();
		buf.append("<html>");
		buf.append("<head><title>Sign out...</title>");
		// A refresh after 30 seconds, not a 302, so the page with the cleared cookies is delivered
		// before the browser moves on.
		buf.append("<META HTTP-EQUIV=\"refresh\" content=\"30;URL=");
		// The URL comes from the request, so quotes and angle brackets must be escaped to keep it
		// inside the content attribute.
		buf.append(escapeHtmlAttribute(inTargetUrl));
		buf.append("\">");
		buf.append("</head>");
		buf.append("<body>Signing out...</body>");
		buf.append("</html>");
		
		PrintWriter writer = inRes.getWriter();
        writer.write(buf.toString());
        writer.close();
	}

	/**
	 * Escapes characters that would break out of a quoted html attribute value.
	 * @param inValue The value to escape - may be {@code null}.
	 * @return The escaped value, {@code null} if {@code inValue} is {@code null}.
	 */
	@SuppressWarnings("nls")
	private String escapeHtmlAttribute(final String inValue) {
		if (inValue == null) {
			return null;
		}
		// "&" is replaced first; doing it later would turn the "&" of the entities just added into
		// "&amp;".
		return inValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Clean configured cookies from request - adds 'clones' to the response,
	 * with a max age of 0.
	 * @param inReq The request.
	 * @param inRes The response.
	 */
	private void clearCookies(final HttpServletRequest inReq, 
			                  final HttpServletResponse inRes) {
		m_cookieCleaner.doCleanCookies(inReq, inRes);
	}
	
	/**
	 * @return The default location to redirect to - not null.
	 */
	private String getDefaultTargetUrl() {
		return m_defaultRedirectTargetUrl;
	}

	/**
	 * Returns whether it's allowed/desirable to invalidate a jsession returned
	 * via {@code HttpServletRequest#getSession(boolean)}.
	 * @return True if so.
	 */
	private boolean shouldInvalidateJSession() {
		return m_invalidateSession;
	}
}
