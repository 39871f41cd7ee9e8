/*
 * Fetches the shared upload manager from the servlet context attribute keyed by the interface's
 * class name.
 */
package org.torvalor.geodata.common.server.upload.spec;

import javax.servlet.ServletContext;

public class UploadUtil
{

	private UploadUtil()
	{
	}

	public static final String UPLOADMANAGER_CTX_KEY =
			"__" + IUploadManager.class.getName() + "__";

	public static IUploadManager getUploadManager(ServletContext inCtx)
	{
		// Yields null when no manager has been stored under this key.
		return (IUploadManager) inCtx.getAttribute(UPLOADMANAGER_CTX_KEY);
	}

}
