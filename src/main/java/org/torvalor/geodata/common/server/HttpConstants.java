package org.torvalor.geodata.common.server;

/**
 * Constants for the HTTP server.
 *  
 */
public class HttpConstants
{
   /** Constant for encoding UTF-8 */
   public static final String ENCODING_UTF8 = "UTF-8";
   
   /** Constant for encoding ISO-8859-1 */
   public static final String ENCODING_ISO8859_1 = "ISO-8859-1";
   
   // response content types
   /** content type for JSON repsonse */
   public static final String RESPONSE_CONTENTTYPE_JSON = "application/json";
   
   /** content type for WMC xml repsonse */
   public static final String RESPONSE_CONTENTTYPE_WMC_XML = "application/vnd.wmc+xml";
   
   /** content type for text xml repsonse */
   public static final String RESPONSE_CONTENTTYPE_TEXT_XML = "text/xml";
   
   /** content type for text plain repsonse */
   public static final String RESPONSE_CONTENTTYPE_TEXT_PLAIN = "text/plain";
   
   /** content type for text html repsonse*/
   public static final String RESPONSE_CONTENTTYPE_TEXT_HTML = "text/html";
}
