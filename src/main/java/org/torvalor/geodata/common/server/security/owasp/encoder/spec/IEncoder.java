package org.torvalor.geodata.common.server.security.owasp.encoder.spec;

/**
 * Canonicalizes input. Placed in the servlet context under {@link EncoderUtil#ENCODER_CTX_KEY}.
 */
public interface IEncoder
{
	/**
	 * Decodes the input to its simplest form, restricting multiple and mixed encoding as
	 * configured.
	 * 
	 * @param inInput The input.
	 * @return The canonical form.
	 */
	public String canonicalize(String inInput);

	/**
	 * Decodes the input to its simplest form.
	 * 
	 * @param inInput The input.
	 * @param inRestrictMultiple Reject multiply encoded input.
	 * @param inRestrictMixed Reject input encoded in mixed ways.
	 * @return The canonical form.
	 */
	public String canonicalize(String inInput, boolean inRestrictMultiple, boolean inRestrictMixed);

	/**
	 * Releases the resources of the encoder.
	 */
	public void dispose();
}
