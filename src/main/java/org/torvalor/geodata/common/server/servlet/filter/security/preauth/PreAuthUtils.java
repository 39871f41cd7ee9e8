package org.torvalor.geodata.common.server.servlet.filter.security.preauth;

import java.io.UnsupportedEncodingException;

/**
 * Utility class for common methods that may be reused.
 */
public class PreAuthUtils {
    /** Tomcat default character set to use when converting string to byte values.
     * For tomcat by default this works fine.
     */
    private static final String TOMCAT_DEFAULT_CHARSET = "ISO-8859-1";
    

    /**
     * To fix a problem with correct decoding of http header values where a multi-byte sequence
     * is used to represent non-ascii characters, the string is converted back to the bytes
     * it was read from (using the charset the container used) and these bytes are then
     * decoded using the given decoding charset.
     * <em>
     * WARNING: Each application server container may use a different encoding when reading
     * http header values. The encoding configured for this component should be the same as
     * the one used by the container.
     * </em>
     * <p>
     * If the current encoding charset is not given, it is assumed to be {@link #TOMCAT_DEFAULT_CHARSET}.
     * </p>
     * If the string is null or empty, or no decoding charset is given, the argument is returned as is.
     * 
     * @param inCharsetString The character {@link String} to convert
     *          to a sequence of bytes using the inCurrentEncodingCharset.
     * @param inCurrentEncodingCharset The character set used as encoding in current string
     * @param inDecodeCharset The character set to use when decoding the bytes
     * @return string         The input string represented as bytes and then decoded using inDecodeCharset
     * @throws UnsupportedEncodingException if one of the given character sets is not supported.
     */
    public static String convertFromCharsetBytes(final String inCharsetString, final String inCurrentEncodingCharset,
            final String inDecodeCharset)
        throws UnsupportedEncodingException
    {
        // Null input gives null and empty input gives itself, so no charset lookup happens for
        // these and neither can throw.
        if (inCharsetString == null)
        {
            return null;
        }
        
        if (inCharsetString.length() <= 0)
        {
            return inCharsetString;    
        }

        // Without a decode charset there is nothing to convert
        if (inDecodeCharset == null)
        {
            // A null decode charset returns the input unchanged, so callers can pass their
            // configured value through without checking it first.
            return inCharsetString;    
        }
        
        byte[] currentEncBytes = null;
        
        if (inCurrentEncodingCharset == null)
        {
            // With no current charset given the string is turned back into bytes as ISO-8859-1,
            // which maps each char up to U+00FF to one byte. For example "Ã¥" becomes the two
            // bytes C3 A5, which UTF-8 then decodes as "å".
            currentEncBytes = inCharsetString.getBytes(TOMCAT_DEFAULT_CHARSET);
        }
        else
        {
            currentEncBytes = inCharsetString.getBytes(inCurrentEncodingCharset);
        }
        
        String strToCharsetBytes = null;
        
        if (currentEncBytes != null)
        {
            // The bytes are decoded with the target charset. Byte runs that are invalid in that
            // charset come out as replacement characters, not as an exception.
            strToCharsetBytes = new String(currentEncBytes, inDecodeCharset);
        }        
        return strToCharsetBytes;
    }
}
