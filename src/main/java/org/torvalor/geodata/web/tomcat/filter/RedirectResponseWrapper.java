/*
 * Wraps a response and, as a side effect of construction, immediately sends a redirect to the
 * given URL on the underlying response; a null URL leaves the response alone.
 */
package org.torvalor.geodata.web.tomcat.filter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RedirectResponseWrapper extends HttpServletResponseWrapper {
	
	private static Log log = LogFactory.getLog(RedirectResponseWrapper.class);

	public RedirectResponseWrapper(HttpServletResponse response, String url) {
		super(response);
		
		if (url == null) {
			log.debug("Http response wrapped but no redirect url is given. No action.");
		} else {
			log.debug("Http response wrapped. Redirect to " + url);
			
			try {
				response.sendRedirect(url);
			} catch (IOException e) {
				// A failed redirect is only logged, so the constructor still returns a usable
				// wrapper.
				log.error("Exception when redirecting to " + url, e);
			}
		}
	}
}
