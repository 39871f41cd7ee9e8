/*
 * Fetches the CSRF manager shared through the servlet context, or null while none is stored under
 * the key.
 */
package org.torvalor.geodata.common.server.security.owasp.csrf.spec;

import javax.servlet.ServletContext;

public class CSRFUtil
{

	private CSRFUtil()
	{
	}

	public static final String CSRFMANAGER_CTX_KEY =
			"__" + ICSRFManager.class.getName() + "__";

	public static ICSRFManager getCSRFManager(ServletContext inCtx)
	{
		return (ICSRFManager) inCtx.getAttribute(CSRFMANAGER_CTX_KEY);
	}

}
