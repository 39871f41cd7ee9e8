/*
 * Fetches the encoder shared through the servlet context, or null while none is stored under the
 * key.
 */
package org.torvalor.geodata.common.server.security.owasp.encoder.spec;

import javax.servlet.ServletContext;

public class EncoderUtil
{

	private EncoderUtil()
	{
	}

	public static final String ENCODER_CTX_KEY =
			"__" + IEncoder.class.getName() + "__";

	public static IEncoder getEncoder(ServletContext inCtx)
	{
		return (IEncoder) inCtx.getAttribute(ENCODER_CTX_KEY);
	}

}
