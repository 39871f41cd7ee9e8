package org.torvalor.geodata.common.server.security.owasp.encoder.impl;

import org.owasp.esapi.ESAPI;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.IEncoder;

/**
 * IEncoder backed by the ESAPI encoder. Multiply or mixed encoded input throws
 * org.owasp.esapi.errors.IntrusionException.
 */
public class ESAPIEncoder implements IEncoder
{
	@Override
	public String canonicalize(String inInput)
	{
		// The multiple and mixed encoding restrictions come from the ESAPI configuration; the
		// three-argument form sets them per call.
		return ESAPI.encoder().canonicalize(inInput);
	}

	@Override
	public String canonicalize(String inInput, boolean inRestrictMultiple, boolean inRestrictMixed)
	{
		return ESAPI.encoder().canonicalize(inInput, inRestrictMultiple, inRestrictMixed);
	}

	/**
	 * Holds no state of its own, so there is nothing to release.
	 */
	@Override
	public void dispose()
	{
	}
}
