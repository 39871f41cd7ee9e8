package org.torvalor.geodata.common.server.servlet.filter.security.preauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.security.IUserDetails;
import org.torvalor.geodata.common.server.servlet.filter.security.UserDetailRequestWrapper;

/**
 * <p>
 * Configurable pre-authentication filter, allowing an external system (earlier
 * in site chain) to do pre-authentication of the user, and decide if access is
 * granted or not. If a required header is missing, the filter will return 403 Forbidden.
 * <p>
 * The HTTP headers should be:<br>
 * Configurable required headers (see {@link #REQUIREDHEADERS_PARAM}).<br>
 * Headers mapped to UserDetails properties (see {@link #PROPERTY_TO_HEADER_PARAM}).
 * <p>
 * The following <b>init parameters</b> are REQUIRED for this filter:<br>
 * <ul>
 * <li>{@link #PROPERTY_TO_HEADER_PARAM} - Property name to header name mapping.
 * The format is <i>property=header,property=header</i>. For example: 
 * given UserDetails.externalId=USER_ID and UserDetails.emaIl=USER_EMAIL
 * then the value of "propertyToHeader" will be
 * "UserDetails.externalId=USER_ID,UserDetails.emaIl=USER_EMAIL"
 * </li>
 * </ul>
 * <p>
 * The following <b>init parameters</b> are OPTIONAL for this filter:<br>
 * <ul>
 * <li>{@link #REQUIREDHEADERS_PARAM} - A comma-separated list of header names that are required to permit
 * access. If missing or empty, no headers are required.</li>
 * <li>{@link #HEADER_DECODING_CHARSET_PARAM} - The name of the character set
 * to use for decoding header values from e.g. ISO-8859-1 etc. 
 * This is needed if your header values contain characters 
 * outside the ASCII range (7-bit).
 * </li>
 * <li>{@link #REQUEST_ENCODING_PARAM} - A character set name for
 * setting the character set on the request object if the client does not supply one via the Content-Type
 * header. This allows you to control the request character encoding regardless of client locale and
 * prevents mangling of non ASCII characters (7-bit). Defaults to the platform default if not configured or unknown
 * charset name.
 * </li>
 * <li>{@link #FORCE_REQUEST_ENCODING_PARAM} - A boolean for
 * controlling the request character encoding mode. If set to true and REQUEST_ENCODING_PARAM is set to non empty string
 * - forces character encoding of request to the value of REQUEST_ENCODING_PARAM regardless of existing request character encoding.
 * If set to false and REQUEST_ENCODING_PARAM is set to non empty string - will only set request character encoding
 * to the value of REQUEST_ENCODING_PARAM if no request character encoding present. Accepted values
 * "true" or "false" (defaults to "true" if missing or other value than "false")
 * </li>
 * <li>{@link #PREAUTH_SESSION_COOKIENAME_PARAM} - If not set, the UserDetails object will
 * be fetched/created for every request. However, if this parameter is set to a cookie name
 * containing the preauthenticated session id, the retrieved UserDetails object is stored in a cache
 * using the preauthenticated session id and reused on subsequent requests with the same session id.
 * This will improve performance, but only if the preauthentication servlet filter is creating similar sessions
 * with the same name for different users (e.g. "PREAUTH_SESSION"). The sessions should not be invalidated
 * by the app/session containers. The session ids should be different for different users and kept constant
 * to be efficient (x users -> x cache slots).
 * WARNING: Using a cached UserDetails object might give user access to any stale data in the object,
 * if the object for some reason cannot report those changes to the server for instant update.
 * You should still cache data not core to the session id, and cache it yourself if needed separately.
 * The caching scheme here does not detect identical sessions of different users, it's still
 * the responsibility of the external system that does the preauthentication to supply unique sessions
 * for its users. The caching is here only intended to speed up requests, not to add complex identity logic based
 * on headers and parameters to avoid "mixups".
 * </li>
 * <li>{@link #USE_SESSION_CACHING_PARAM} - Set to boolean "true" to enable use of session caching (defaults to "false").
 * The UserDetails object is stored in HttpSession under name "IUSERDETAILS_SESSION_KEY". The object is
 * fetched from the session before checking the UserDetails cache. This allows sharing of information
 * between servlet and JSP within a single session. If the configured value for {@link #SESSION_CACHING_VALIDATION_HEADER_PARAM}
 * from current request did not match the value from the stored UserDetails object, the object is removed and the UserDetails cache
 * is checked next.
 * WARNING: Enabling session caching in a high volume system could mean HttpSession tends to
 * grow out of memory more often and decreasing effect of session caching altogether due to recreation of UserDetails.
 * </li>
 * <li>{@link #SESSION_CACHING_VALIDATION_HEADER_PARAM} - If {@link #USE_SESSION_CACHING_PARAM} is set to "true", this is a required parameter
 * which is used to validate that the user wanting to use a session cached UserDetails object is the
 * same user that originally created the object. A typical header would contain a preauthentication
 * header like a user or session id header. If this preauthentication header is missing or its value
 * differ from the value in the UserDetails object, the UserDetails object is not used.
 * This parameter MUST be mapped in {@link #PROPERTY_TO_HEADER_PARAM}, since the mapped property is used
 * to read the corresponding value from the persisted UserDetails object.
 * </li>
 * </ul>
 * <p>
 * This filter uses {@link UserDetailRequestWrapper} to provide
 * access to the UserDetails properties in the pipeline later, and uses the mapping provided from
 * the init parameter {@link #PROPERTY_TO_HEADER_PARAM} to create the UserDetails object
 * by calling {@link HttpHeaderUserDetailsProvider#createUserDetails(HttpServletRequest)}.
 * 
 */
public class HttpHeaderAuthenticationFilter implements Filter {
	/**
	 * Required headers
	 */
	public static final String REQUIREDHEADERS_PARAM = "requiredHeaders";
		
	/**
	 * A property name to header name mapping string. The format is <i>property=header,property=header</i>.
	 * For example: 
	 * given UserDetails.externalId=USER_ID and UserDetails.emaIl=USER_EMAIL
	 * then the value of "propertyToHeader" will be
	 * "UserDetails.externalId=USER_ID,UserDetails.emaIl=USER_EMAIL"
	 * <p>
	 * Properties must be accepted by {@link HttpHeaderUserDetailsProvider#isValidPropertyName(String)}.
	 *
	 */
	public static final String PROPERTY_TO_HEADER_PARAM = "propertyToHeader";
	
	/**
	 * Header decoding charset
	 */
	public static final String HEADER_DECODING_CHARSET_PARAM = "headerDecoding";
	
	/**
	 *  If not set, the UserDetails object will be fetched/created for every request. However,
	 * if this parameter is set to a cookie name containing the preauthenticated session id,
	 * the retrieved UserDetails object is stored in a cache using the preauthenticated session id
	 * and is reused on subsequent requests with the same session id.
	 * This will improve performance, but only if the preauthentication servlet filter is creating
	 * similar sessions with the same name for different users (e.g. "PREAUTH_SESSION"). The sessions
	 * should not be invalidated by the app/session containers. The session ids should be different 
	 * for different users and kept constant to be efficient (x users -> x cache slots). 
	 * WARNING: Using a cached UserDetails object might give user access to any stale data in the object,
	 * if the object for some reason cannot report those changes to the server for instant update.
	 * You should still cache data not core to the session id, and cache it yourself if needed separately.
	 * The caching scheme here does not detect identical sessions of different users, it's still
	 * the responsibility of the external system that does the preauthentication to supply unique sessions
	 * for its users. 
	 * The caching is here only intended to speed up requests, not to add complex identity logic based
	 * on headers and parameters to avoid "mixups". 
	 * Security is not guaranteed using cached UserDetails object.
	 */
	public static final String PREAUTH_SESSION_COOKIENAME_PARAM = "preauthSessionCookieName";
	
	/**
	 * A character set name for setting the character set on the request object
	 * if the client does not supply one via the Content-Type header. 
	 * This allows you to control the request character encoding regardless of client locale and
	 * prevents mangling of non ASCII characters (7-bit).
	 * Defaults to platform default (normally ISO-8859-1 for JAVA) if not configured or invalid charset name.
	 */
	public static final String REQUEST_ENCODING_PARAM = "requestEncoding";
	
	/**
	 * A boolean for controlling the request character encoding mode. 
	 * If set to true and REQUEST_ENCODING_PARAM is set to non empty string - 
	 * forces character encoding of request to the value of REQUEST_ENCODING_PARAM
	 * regardless of existing request character encoding.
	 * If set to false and REQUEST_ENCODING_PARAM is set to non empty string - 
	 * will only set request character encoding to the value of REQUEST_ENCODING_PARAM if no request encoding present.
	 * Accepted values of configured parameter "true" or "false" (defaults to "true" if missing or other value than "false").
	 * Only used if REQUEST_ENCODING_PARAM is set to non empty string and exists in JVM.
	 */
	public static final String FORCE_REQUEST_ENCODING_PARAM = "forceRequestEncoding";
	
	/**
	 * Set to boolean "true" to enable use of session caching (defaults to "false").
	 * The UserDetails object is stored in HttpSession under name "IUSERDETAILS_SESSION_KEY".
	 * The object is fetched from the session before checking the UserDetails cache. This allows sharing
	 * of information between servlet and JSP within a single session.
	 * If the configured value for {@link #SESSION_CACHING_VALIDATION_HEADER_PARAM} from current
	 * request did not match the value from the stored UserDetails object, the object is removed
	 * and the UserDetails cache is checked next.
	 * WARNING: Enabling session caching in a high volume system could mean HttpSession tends to
	 * grow out of memory more often and decreasing effect of session caching altogether due to
	 * recreation of UserDetails.
	 */
	public static final String USE_SESSION_CACHING_PARAM = "useSessionCaching";
	
	/**
	 * If {@link #USE_SESSION_CACHING_PARAM} is set to true, this is a required parameter
	 * which is used to validate that the user wanting to use a session cached UserDetails object
	 * is the same user that originally created the object.
	 * A typical header would contain a pre-authentication header like a user or session id header.
	 * If this pre-authentication header is missing or its value differ from the value in the
	 * UserDetails object, the UserDetails object is not used.
	 * This parameter MUST be mapped in {@link #PROPERTY_TO_HEADER_PARAM}, since the mapped property
	 * is used to read the corresponding value from the persisted UserDetails object.
	 */
	public static final String SESSION_CACHING_VALIDATION_HEADER_PARAM = "validationHeader";
	
	/**
	 * Logger
	 */
	private static Log LOG = LogFactory.getLog(HttpHeaderAuthenticationFilter.class);
	
	/**
	 * List of required headers that should be present for this filter to allow processing
	 * the request.
	 */
	private List<String> m_requiredHeaders = null;
	
	// Name of the cookie holding the preauth session id used as cache key.
	private String m_preauthSessionCookie = null;
		
	// Enable or disable caching of UserDetails
	private boolean m_userDetailsCaching = false;
	
	// This is the map used to cache UserDetails using session as key 
	// if caching is turned on.
	private Hashtable<String, IUserDetails> m_sessionIdToUserDetailsCache = null;
	
	/**
	 * To create the UserDetails for request.
	 */
	private HttpHeaderUserDetailsProvider m_userDetailsProvider = null;
	
	/**
	 * Null when the parameter is missing, blank, starts with "@" or names an unsupported charset;
	 * the request encoding is then left alone.
	 */
	private String m_requestEncoding = null;
	
	/**
	 * Read only when m_requestEncoding is set; true unless the init parameter is "false".
	 */
	private boolean m_forceRequestEncoding = true; // default
	
	/**
	 * Set only when the init parameter is "true", in any case.
	 */
	private boolean m_useSessionCaching = false;
	
	/**
	 * Trimmed header name; non-null only when session caching is on and the name is mapped in
	 * propertyToHeader.
	 */
	private String m_sessionValidationHeader = null;
	
	
	/**
	 * Parses the init parameters in order. Only propertyToHeader, and validationHeader when
	 * session caching is on, are required; a bad value for any other parameter is logged and
	 * replaced by its default.
	 */
	@Override
	public void init(FilterConfig inFilterConfig) throws ServletException {
		LOG.info("*** Start initializing ***");

		LOG.info("Parsing request encoding init-param (" + REQUEST_ENCODING_PARAM + ")");
		String reqEncoding = inFilterConfig.getInitParameter(REQUEST_ENCODING_PARAM);
		
		// A value starting with "@" is treated like a missing one. The same rule applies to
		// requiredHeaders, headerDecoding and validationHeader, but not to propertyToHeader or
		// preauthSessionCookieName.
		if (reqEncoding == null || reqEncoding.trim().length() <= 0
				|| reqEncoding.startsWith("@")) {
			LOG.info("The init-param " + REQUEST_ENCODING_PARAM + " was missing or empty, " +
					"using platform default (normally ISO-8859-1) if no charset in Content-Type request header");
		} else {
			boolean supported = false;
			try {
				// The name is checked untrimmed. Leading or trailing spaces make it an illegal
				// name, which ends in the catch below and leaves the encoding unset.
				supported = Charset.isSupported(reqEncoding);
			} catch (IllegalCharsetNameException e) {
				supported = false;
				LOG.error("Illegal charset configured for " + REQUEST_ENCODING_PARAM, e);
			}
			
			// When the charset is unsupported, forceRequestEncoding is never read and keeps its
			// default.
			if (!supported) {
				LOG.error("The init-param " + REQUEST_ENCODING_PARAM + " contains an unsupported charset: " + 
					reqEncoding + ", fallback to using platform default (normally ISO-8859-1) if no charset in Content-Type request header");
			} else {
				this.m_requestEncoding = reqEncoding;
				LOG.info(REQUEST_ENCODING_PARAM + "=" + this.m_requestEncoding + ".");
				
				// Find out if existing request character encoding from Content-Type header
				// should be overridden or not
				
				LOG.info("Parsing force request encoding init-param (" + FORCE_REQUEST_ENCODING_PARAM + ")");
				String forceReqEnc = inFilterConfig.getInitParameter(FORCE_REQUEST_ENCODING_PARAM);
				
				// Only "false", in any case, turns forcing off; a missing or any other value keeps
				// it on.
				if ("false".equalsIgnoreCase(forceReqEnc)) {
					this.m_forceRequestEncoding = false;
					LOG.info("forceRequestEncoding is turned OFF");
					LOG.info("...filter will only set request character encoding as " + 
								this.m_requestEncoding + " if no charset in Content-Type request header.");
				} else {
					this.m_forceRequestEncoding = true;
					LOG.info("forceRequestEncoding is turned ON");
					LOG.info("...filter will force request character encoding as " + this.m_requestEncoding);
				}
			}
		}
		
		LOG.info("Parsing required headers init-param (" + REQUIREDHEADERS_PARAM + ")");
		String requiredHeaders = inFilterConfig.getInitParameter(REQUIREDHEADERS_PARAM);
		if (requiredHeaders == null || requiredHeaders.trim().length() <= 0
				|| requiredHeaders.startsWith("@")) {
			// Normalizing to null gives an empty list below, and an empty list lets every request
			// pass hasRequiredHeaders.
			requiredHeaders = null;
			LOG.info("The init-param " + REQUIREDHEADERS_PARAM + " was missing or empty, no headers required to allow access!");
		}
		
		// Never null from here until destroy.
		this.m_requiredHeaders = createRequiredHeadersList(requiredHeaders);
		LOG.info("Required headers parsed: " + m_requiredHeaders.toString());
		
		LOG.info("Parsing decoding charset for headers init-param (" + HEADER_DECODING_CHARSET_PARAM + ")");
		String headerDecodeCharset = inFilterConfig.getInitParameter(HEADER_DECODING_CHARSET_PARAM);
		
		if (headerDecodeCharset == null || headerDecodeCharset.trim().length() <= 0
				|| headerDecodeCharset.startsWith("@")) {
			
			headerDecodeCharset = null;
			LOG.info("The init-param " + HEADER_DECODING_CHARSET_PARAM + " was missing or empty, " +
					"no decode of headers will be used!");
			
		} else {
			// An illegal or unsupported charset name disables decoding
			try {
				// isSupported returns false for a legal but unknown name and throws for an illegal
				// one; rethrowing lets one catch handle both and fall back to no decoding.
				if (!Charset.isSupported(headerDecodeCharset)) {
					throw new IllegalCharsetNameException(headerDecodeCharset);
				}
			} catch (IllegalCharsetNameException e) {
				headerDecodeCharset = null;
				LOG.error("Illegal charset configured for " + HEADER_DECODING_CHARSET_PARAM
						+ ", fallback to no decoding of headers.", e);
			}
		}
		
		LOG.info("Parsing property to header mapping init-param (" + PROPERTY_TO_HEADER_PARAM + ")");
		String propToHeader = inFilterConfig.getInitParameter(PROPERTY_TO_HEADER_PARAM);
		
		String msg = "Missing or empty required init-param " + PROPERTY_TO_HEADER_PARAM;
		// Required: a ServletException from init keeps the filter out of service. A value starting
		// with "@" is not treated as missing here and goes on to the parser.
		if (propToHeader == null || propToHeader.trim().length() <= 0) {
			LOG.fatal(msg);
			throw new ServletException(msg);
		}
		
		// A malformed mapping throws IllegalArgumentException from here, and it leaves init as
		// that exception.
		this.m_userDetailsProvider = createUserDetailsProvider(propToHeader, headerDecodeCharset);
		LOG.info("UserDetailsProvider created");
			
		LOG.info("Parsing preauth session cookie init-param (" + PREAUTH_SESSION_COOKIENAME_PARAM + ")");
		// Any non-blank value, even one starting with "@", is taken as the cookie name.
		String preauthSessionCookie = inFilterConfig.getInitParameter(PREAUTH_SESSION_COOKIENAME_PARAM);
		
		// If there is a preauth session cookie name to extract session id from,
		// we should check cache for UserDetails object to speed up fetching
		// of UserDetails instead of creating it from header values for every request
		if (preauthSessionCookie == null || preauthSessionCookie.trim().length() <= 0) {
			this.m_userDetailsCaching = false;
			LOG.info("The init-param " + PREAUTH_SESSION_COOKIENAME_PARAM + " was missing or empty, no UserDetails caching will apply.");
		} else {
			this.m_userDetailsCaching = true;
			// The cache exists only in this branch; getFromCache and cacheUserDetails treat a null
			// cache as caching off.
			this.m_sessionIdToUserDetailsCache = new Hashtable<String, IUserDetails>();
			// Stored untrimmed; request cookies are matched against it ignoring case.
			this.m_preauthSessionCookie = preauthSessionCookie;
			
			LOG.info("Preauth session cookie parsed: " + this.m_preauthSessionCookie);
			LOG.info("Value of cookie named:" + this.m_preauthSessionCookie + " will be used to cache UserDetails to improve performance.");
		}
		
		if (hasUserDetailsCaching()) {
			LOG.info("UserDetails caching ON.");
		} else {
			LOG.info("UserDetails caching OFF.");
		}
		
		// Session cache UserDetails
		
		String useSessionCaching = inFilterConfig.getInitParameter(USE_SESSION_CACHING_PARAM);
		// Only "true", in any case, enables session caching.
		if ("true".equalsIgnoreCase(useSessionCaching)) {
			this.m_useSessionCaching = true;
			LOG.info("Session caching ON.");
		} else {
			this.m_useSessionCaching = false;
			LOG.info("Session caching OFF.");
		}
		
		// Must run after the provider is built, because the validation header is checked against
		// its mapping.
		if (hasSessionCaching()) {
			// Ok, we have session caching turned on, but we still need a reference header (property)
			// that can be checked if current request is the same user as stored in session
			// this means reading the same property from UserDetails in session and from new HTTP headers
			// object
			String validationHeader = inFilterConfig.getInitParameter(SESSION_CACHING_VALIDATION_HEADER_PARAM);
			if (validationHeader == null || validationHeader.trim().length() == 0
					|| validationHeader.startsWith("@")) {
			
				msg = "Missing or empty required init-param " + SESSION_CACHING_VALIDATION_HEADER_PARAM;
				LOG.fatal(msg);
				throw new ServletException(msg);
			}
			
			this.m_sessionValidationHeader = validationHeader.trim();
			
			// The name must appear on the header side of propertyToHeader. For example
			// validationHeader=USER_ID needs a pair such as UserDetails.externalId=USER_ID.
			if (!this.m_userDetailsProvider.isHeaderNameMapped(this.m_sessionValidationHeader)) {
				this.m_sessionValidationHeader = null;
				msg = "The configured \"" + SESSION_CACHING_VALIDATION_HEADER_PARAM + 
					"\" is not in \"" + PROPERTY_TO_HEADER_PARAM + "\"";
				throw new ServletException(msg);
			}
		}
		
		LOG.info("*** End initializing ***");		
	}

	/**
	 * Splits on commas, trims and drops blank entries; duplicates and order are kept. For example
	 * " A, ,B,A" gives [A, B, A].
	 */
	private List<String> createRequiredHeadersList(
			String inRequiredHeaders) {

		ArrayList<String> requiredHeaders = new ArrayList<String>();
		// Null or blank input gives an empty list, never null.
		if (inRequiredHeaders == null || inRequiredHeaders.trim().length() <= 0) {
			return requiredHeaders;
		}
		
		String headerTmp;
		String[] parts = inRequiredHeaders.split(",");
		if (parts != null && parts.length > 0) {
			for (int i = 0; i < parts.length; i++) {
				headerTmp = parts[i];
				if (headerTmp != null) {
					headerTmp = headerTmp.trim();
					if (headerTmp.length() > 0) {
						requiredHeaders.add(headerTmp);
					}
				}
			}
		}
		return requiredHeaders;
	}
	
	
	/**
	 * Creates a user details provider using the property to header name mapping parsed from inPropertyToHeaderMapping.
	 * <p>
	 * The format of parameter inPropertyToHeaderMapping is <i>property=header,property=header</i>.
	 * For example: 
	 * given UserDetails.externalId=USER_ID and UserDetails.emaIl=USER_EMAIL
	 * then the value of the string is 
	 * "UserDetails.externalId=USER_ID,UserDetails.emaIl=USER_EMAIL"
	 * 
	 * @param inPropertyToHeaderMapping an init parameter
	 * value with format exactly matching <i>property=header,property=header</i>. Must not be null.
	 * @param inHeaderDecodeCharset charset name to decode header values with, can be null if no decoding required.
	 * @return {@link HttpHeaderUserDetailsProvider} configured to fetch UserDetails from the names configured
	 * in inPropertyToHeaderMapping
	 * @throws IllegalArgumentException if the parameter inPropertyToHeaderMapping is null, empty 
	 * or is invalid in format (only use valid characters for property and header names).
	 */
	private HttpHeaderUserDetailsProvider createUserDetailsProvider(String inPropertyToHeaderMapping, String inHeaderDecodeCharset)
			throws IllegalArgumentException {
		
		if (inPropertyToHeaderMapping == null || inPropertyToHeaderMapping.trim().length() <= 0) {
			throw new IllegalArgumentException("The string to parse properties and header names from must not be null");
		}
		
		// split drops trailing empty strings, so "p=H," parses as one pair, while a leading or
		// doubled comma leaves an empty entry that fails the '=' check below.
		String[] parts = inPropertyToHeaderMapping.split(",");
		// Reached for input made only of commas, such as ",,", which split turns into an empty
		// array.
		if (parts == null || parts.length == 0) {
			throw new IllegalArgumentException("Unable to split string. "
				+ "The string must have the format \"property=header,property=header\"");
		}
		
		Hashtable<String, String> propToHeader = new Hashtable<String, String>();
		
		String[] nv;
		String property;
		String headerName;
		// Pairs are checked in order and the first bad one aborts parsing. A property listed twice
		// keeps its last header.
		for (String nameValue : parts) {
			if (nameValue == null) {
				continue;
			}
			// Text after a second '=' is dropped, so "p=H=x" maps p to H. "p=" splits into one
			// element and is rejected, and "=H" yields an empty property.
			nv = nameValue.split("=");
			if (nv == null || nv.length < 2) {
				throw new IllegalArgumentException("Unable to split the property=header string. "
					+ "The name value string must have the format \"property=header\"");
			}
			
			property = nv[0];
			headerName = nv[1];
			
			if (property == null || property.trim().length() <= 0) {
				throw new IllegalArgumentException("The property part of the the property=header string"
						+ " was empty.");
			}
			property = property.trim();
			
			if (headerName == null || headerName.trim().length() <= 0) {
				throw new IllegalArgumentException("The header part of the the property=header string"
						+ " was empty.");
			}
			headerName = headerName.trim();
			
			// Checked on the trimmed name, so spaces around a property are allowed.
			if (!HttpHeaderUserDetailsProvider.isValidPropertyName(property)) {
				throw new IllegalArgumentException("The property \"" + property + "\" is not valid. Use one of "
						+ Arrays.asList(HttpHeaderUserDetailsProvider.getValidPropertyNames()));
			}
			
			// Note: Hashtable do not allow null
			propToHeader.put(property, headerName);
		}
		
		if (propToHeader.isEmpty()) {
			throw new IllegalArgumentException("No property=header was parsed");
		}
		
		HttpHeaderUserDetailsProvider userDetailsProvider = new HttpHeaderUserDetailsProvider();
		// The charset may be null, meaning header values are not decoded.
		userDetailsProvider.initialize(propToHeader, inHeaderDecodeCharset);
		
		return userDetailsProvider;
	}

	@Override
	public void destroy() {
		if (m_requiredHeaders != null) {
			m_requiredHeaders.clear();
			m_requiredHeaders = null;
		}
		
		// Drops all cached UserDetails; afterwards getFromCache finds nothing and cacheUserDetails
		// stores nothing.
		if (m_sessionIdToUserDetailsCache != null) {
			m_sessionIdToUserDetailsCache.clear();
			m_sessionIdToUserDetailsCache = null;
		}
	}
	
	
	/**
	 * See {@link #REQUEST_ENCODING_PARAM}
	 * @param inReq the {@link HttpServletRequest} to set request character encoding on.
	 * @throws UnsupportedEncodingException if requested defined request character encoding is invalid
	 */
	private void doRequestCharacterEncoding(HttpServletRequest inReq) throws UnsupportedEncodingException {
		// Has an effect only before parameters or the body are read, since the servlet API ignores
		// setCharacterEncoding after that; doFilter therefore calls it first.
		if (hasRequestCharacterEncoding()) {
			String existingReqCharEnc = inReq.getCharacterEncoding();
			
			boolean force = isForceRequestCharacterEncoding();
			// A blank encoding from the client counts as none.
			boolean existing = (existingReqCharEnc != null && existingReqCharEnc.trim().length() > 0) ? true : false;
			
			// Force on: always set. Force off: set only when the client sent none. For example
			// force off with Content-Type charset=ISO-8859-1 keeps ISO-8859-1.
			if (force || !existing) {
				inReq.setCharacterEncoding(getRequestCharacterEncoding());
				
				if (LOG.isDebugEnabled()) {
					StringBuffer buf = new StringBuffer();
					buf.append("Setting ");
					if (force && existing) {
						buf.append("(and override existing: ");
						buf.append(existingReqCharEnc);
						buf.append(")");
					} else if (!existing) {
						buf.append("(missing)");
					}
					buf.append(" character encoding on request: ");
					buf.append(getRequestCharacterEncoding());
					LOG.debug(buf.toString());
				}
			} else if (LOG.isDebugEnabled()) {
				StringBuffer buf = new StringBuffer();
				buf.append("Existing character encoding on request: ");
				buf.append(existingReqCharEnc);
				buf.append(", leaving as is, no override.");
				LOG.debug(buf.toString());
			}
		}
	}
	
	/**
	 * Order: set the request encoding, check required headers, resolve UserDetails, then pass a
	 * wrapped request down the chain. Every failure answers with an error status and does not call
	 * the chain.
	 */
	@Override
	public void doFilter(ServletRequest inReq, ServletResponse inRes,
			FilterChain inFilterChain) throws IOException, ServletException {

		// Expects HTTP requests; any other request type fails this cast with ClassCastException.
		HttpServletRequest req = (HttpServletRequest)inReq;
		HttpServletResponse res = (HttpServletResponse)inRes;
		
		//	Set up the character encoding
		doRequestCharacterEncoding(req);
		
		// Required headers always checked
		if (!hasRequiredHeaders(req)) {
			// Checked before any lookup, so a refused request neither reads nor fills the session
			// or the UserDetails cache.
			res.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing required Auth. headers"); // 403 forbidden
			return;
		}
		
		if (LOG.isDebugEnabled()) {
			StringBuilder logBuf = new StringBuilder();
			logBuf.append("Filtering request ");
			logBuf.append(req.getMethod());
			logBuf.append(" ");
			logBuf.append(req.getRequestURI());
			logBuf.append(" ");
			logBuf.append(req.getProtocol());
			logBuf.append(" From IP: ");
			logBuf.append(req.getRemoteAddr());
			LOG.debug(logBuf.toString());
		}
		
		IUserDetails userDetails = null;
		try {
			// Only a newly created UserDetails can throw here; the session lookup catches its own
			// IllegalArgumentException.
			userDetails = getUserDetailsForRequest(req);
		} catch (IllegalArgumentException e) {
			LOG.fatal("Unable to create UserDetails object from request.", e);
			// Server error, the headers are OK, but server is faulty...
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    	return;
		}
		
		if (userDetails == null) {
			LOG.fatal("Unable to create UserDetails object from request.");
	    	// Server error, the headers are OK, but server is faulty...
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    	return;
		}
	    
		// Decorate with extra methods for UserDetails access...
		UserDetailRequestWrapper wrapper = new UserDetailRequestWrapper(req, userDetails);
		// Only the request is wrapped; the original response is passed on.
		inFilterChain.doFilter(wrapper, inRes);
	}

	/**
	 * Returns a UserDetails object for current request.
	 * If caching has been configured, the session cached info is fetched first,
	 * then the UserDetails cache and lastly the {@link #m_userDetailsProvider} to create a new
	 * UserDetails object from the request. If creating a new object, the session cache is first to
	 * be updated and then the UserDetails cache.
	 * @param inRequest request to create UserDetails object for
	 * @return a UserDetails object, or null if none could be created.
	 * @throws IllegalArgumentException if a new UserDetails object was created and it failed to create it from the request headers
	 */
	private IUserDetails getUserDetailsForRequest(HttpServletRequest inRequest) throws IllegalArgumentException {
		
		IUserDetails userDetails = null;
		long start = System.currentTimeMillis();
		
		// Lookup order: HttpSession, then the preauth cookie cache, then the provider. Each later
		// step runs only if the earlier ones found nothing.
		boolean sessionCaching = hasSessionCaching();
		boolean fromSession = false;
		// First - try get it from session if session caching is on
		if (sessionCaching) {
			userDetails = getUserDetailsFromSession(inRequest);
			if (userDetails != null) {
				fromSession = true;
			}
		}
		
		// Note: The session cache is stored in HttpSession
		// and if this mechanism is enabled along with "USE_SESSION_CACHING_PARAM",
		// we will end up with two identical UserDetails objects, one in the session
		// and one in this cache.
		// The session cached UserDetails is only for current session.
		
		// Second - try get it from cache
		boolean userDetailsCaching = hasUserDetailsCaching();
		String sessionId = null;
		
		// After a session hit, sessionId stays null and the cookie cache is neither read nor
		// updated for this request.
		if (userDetails == null && userDetailsCaching) {
			sessionId = getPreauthSessionId(inRequest);
			// Without the cookie the object is still created below but not cached.
			if (sessionId != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Lookup UserDetails in cache with preauth session id");
				}
				userDetails = getFromCache(sessionId);
			}
		}
		
		// Third - we still have not found a user details object in cache, so create it from headers
		if (userDetails == null) {
			// No UserDetails in session
			// No UserDetails in cache
			// Create a new UserDetails from current request
			if (LOG.isDebugEnabled()) {
				if (userDetailsCaching) {
					LOG.debug("No UserDetails found in cache");
				}
				if (sessionCaching) {
					LOG.debug("No UserDetails found in session");
				}
				LOG.debug("Creating new UserDetails");
			}
			
			// An IllegalArgumentException from the provider propagates to doFilter, which answers
			// 500; nothing is stored in that case.
			userDetails = this.m_userDetailsProvider.createUserDetails(inRequest);
			
			// Always store/overwrite UserDetails in session if session caching is turned on
			// and the UserDetails was created from this request.
			if (userDetails != null && sessionCaching) {
				// getSession() creates a session when the request has none, so with session
				// caching every request that reaches this point gets one.
				HttpSession httpSession = inRequest.getSession();
				if (httpSession != null) {
					httpSession.setAttribute(IUserDetails.SESSION_KEY, userDetails);
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Storing UserDetails in session (IUSERDETAILS_SESSION_KEY) : " 
								+ userDetails.toString());
					}
				}
			}
			
			// Cache the UserDetails that we created using the sessionId as the cache key
			if (userDetails != null && userDetailsCaching && sessionId != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Caching UserDetails: " + userDetails.toString());
				}
				// Hashtable synchronizes each put and get. Concurrent misses for one id each
				// create an object and the last put stays. Entries are removed only by destroy, so
				// the cache keeps one entry per distinct cookie value seen.
				cacheUserDetails(sessionId, userDetails);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				if (fromSession) {
					LOG.debug("UserDetails found and fetched from session");
				} else {
					LOG.debug("UserDetails found and fetched from cache");
				}
			}
		}
		
		if (LOG.isDebugEnabled()) {
			long elapsed = System.currentTimeMillis() - start;
			LOG.debug("UserDetails handling elapsed "+elapsed+" ms");
		}
		
		return userDetails;
	}

	/**
	 * @param inReq the request to check for the configured required headers
	 * @return true if request has required headers and every required header has a value, 
	 * false otherwise
	 */
	public boolean hasRequiredHeaders(HttpServletRequest inReq) {
		// Starts true, so an empty required list accepts every request.
		boolean requiredHeadersFound = true;
		
		String headerValue;
		StringBuilder logBuf;
		
		for (String requiredHeader : this.m_requiredHeaders) {
			headerValue = inReq.getHeader(requiredHeader);
			// An empty value counts as missing; a value of only spaces does not.
			if (headerValue == null || headerValue.length() <= 0) {
				logBuf = new StringBuilder();
				logBuf.append("Missing required header: ");
				logBuf.append(requiredHeader);
				logBuf.append(" for request ");
				logBuf.append(inReq.getMethod());
				logBuf.append(" ");
				logBuf.append(inReq.getRequestURI());
				logBuf.append(" ");
				logBuf.append(inReq.getProtocol());
				logBuf.append(" From IP: ");
				logBuf.append(inReq.getRemoteAddr());
				LOG.info(logBuf.toString());
									
				requiredHeadersFound = false;
				// Stops at the first missing header, so only that one is logged.
				break;
			}
		}
		
		return requiredHeadersFound;
	}

	/**
	 * @return true if request character encoding defined, false if not
	 */
	private boolean hasRequestCharacterEncoding() {
		// init stores only non-blank names, so this is in effect a null check.
		if (this.m_requestEncoding == null || this.m_requestEncoding.trim().length() <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @return defined request character encoding if defined or null otherwise
	 */
	private String getRequestCharacterEncoding() {
		return this.m_requestEncoding;
	}
	
	/**
	 * @return true if request character encoding defined and force mode set, false otherwise
	 */
	private boolean isForceRequestCharacterEncoding() {
		
		if (hasRequestCharacterEncoding()) {
			if (this.m_forceRequestEncoding) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return true if the cache lookup etc is turned on, false otherwise
	 */
	private boolean hasUserDetailsCaching() {
		return this.m_userDetailsCaching;
	}
	
	private boolean hasSessionCaching() {
		return this.m_useSessionCaching;
	}
	
	private String getSessionValidationHeader() {
		return this.m_sessionValidationHeader;
	}
	
	/**
	 * Fetches a UserDetails object from cache using the inSessionId as key
	 * @param inSessionId key to use to fecth from cache with
	 * @return a UserDetails object or null if none found matching key
	 */
	private IUserDetails getFromCache(String inSessionId) {
		IUserDetails cachedDetails = null;
		// A null cache means cookie caching is off or destroy has run.
		if (this.m_sessionIdToUserDetailsCache != null && inSessionId != null) {
			cachedDetails = this.m_sessionIdToUserDetailsCache.get(inSessionId);
		}
		return cachedDetails;
	}
	
	/**
	 * Store the inUserDetails in the cache using inSessionId as key
	 * @param inSessionId key to use for cache
	 * @param inUserDetails UserDetails object to add
	 */
	private void cacheUserDetails(String inSessionId, IUserDetails inUserDetails) {
		if (this.m_sessionIdToUserDetailsCache == null) {
			return;
		}
		
		if (inSessionId != null && inUserDetails != null) {
			this.m_sessionIdToUserDetailsCache.put(inSessionId, inUserDetails);
		}
	}
	
	/**
	 * If the request contain the preauthentication session cookie
	 * for the preauth session, returns the unique preauthenticated session id. If no 
	 * cookie found with configured "preauthSessionCookieName" then it returns null. 
	 * <strong>The browser's session cookie id is never used here unless
	 * explicitly configured to map to the preauthSessionCookieName</strong>.
	 * @param inReq The request to get the preauthenticated session id from if it exists, otherwise
	 * null is returned.
	 * <p>
	 * If <strong>inRequest is null</strong> a {@link NullPointerException} is thrown.
	 * <p>
	 * If <strong>"preauthSessionCookieName"</strong> is not 
	 * mapped (not configured) at all, null is returned.
	 * @return A String containing the session id if a cookie named as configured in the init parameter
	 * "preauthSessionCookieName" exist in the request, null otherwise
	 */
	public String getPreauthSessionId(HttpServletRequest inReq) {
		if (this.m_preauthSessionCookie == null) {
			// This server has not specified that a defined cookie name should be used
			// to get the pre-authetication session id from!
			// We could still be able to get a preauth session using "jsessionid",
			// but this filter cannot guarantee that this is containing
			// a unique pre-authenticated user session id.
			return null;
		}
		
		String sessionId = null;
		
		Cookie[] cookies = inReq.getCookies();
		
		// The first cookie whose name matches, ignoring case, supplies the id.
		if (cookies != null && cookies.length > 0) {
			// look for cookie with the same name as the preauth session cookie name
			for (int i = 0; i < cookies.length; i++) {
				// Cookie name is matched ignoring case
				if (this.m_preauthSessionCookie.equalsIgnoreCase(cookies[i].getName())) {
					sessionId = cookies[i].getValue();
					break;
				}
			}
		}
		
		return sessionId;
	}
	
	/**
	 * Returns a User details object from the session attribute "IUSERDETAILS_SESSION_KEY".
	 * Before the user details is returned, it is evaluated against the current request using
	 * the header configured with {@link #SESSION_CACHING_VALIDATION_HEADER_PARAM} and header property mapping
	 * is retrieved from {@link #m_userDetailsProvider}. If user details property value and current header
	 * value matches, the user details object is returned. If there is no associated user details in session,
	 * null is returned.
	 * <p>
	 * If the property value and the validation header value differ, the {@link IUserDetails} object
	 * is removed from the session.
	 * 
	 * @param inReq the current request to get the session from
	 * @return the user details object or null if evaluation failed against current request using
	 * the property name and header used to map and create the user details object
	 */
	public IUserDetails getUserDetailsFromSession(HttpServletRequest inReq) {
		IUserDetails userDetails = null;
		
		// Public, so it checks the setting itself; returns null when session caching is off.
		if (!hasSessionCaching()) {
			return userDetails;
		}
		
		// getSession() creates a session if none exists, so this call alone can start one.
		HttpSession session = inReq.getSession();
		if (session != null) {
			userDetails = (IUserDetails) session.getAttribute(IUserDetails.SESSION_KEY);
			// Additional check - to reduce the chance of using a UserDetails object which is 
			// not valid for this request
			if (userDetails != null) {
				// Get the header value to check and validate the user details against
				String validationHeader = getSessionValidationHeader();
				// A missing validation header returns null but leaves the session entry, so a
				// later request that carries the header can still use it.
				String headerValue = inReq.getHeader(validationHeader);
				if (headerValue == null) {
					LOG.error("Validation header (" + validationHeader + ") missing, unable to compare to session cached value");
					return null;
				}
				// Get property from UserDetails object that maps to validation header
				try {
					// Reads the property that propertyToHeader maps to the validation header from
					// the stored object.
					String sessionValue = this.m_userDetailsProvider.getUserDetailsValueForHeader(validationHeader, userDetails);
					// Got the property values... try comparing with current header value
					if (!headerValue.equals(sessionValue)) {
						// Under the servlet API setting the attribute to null removes it;
						// getUserDetailsForRequest then stores a newly created object.
						userDetails = null;
						// Clear the the bad UserDetails from session to trigger re-creation
						// of UserDetails in outer scope
						session.setAttribute(IUserDetails.SESSION_KEY, null);
						StringBuilder infoBuf = new StringBuilder();
						infoBuf.append("Validation header \"");
						infoBuf.append(validationHeader);
						infoBuf.append("\" = ");
						infoBuf.append(headerValue);
						infoBuf.append(", differs from value in UserDetails (");
						if (sessionValue == null) {
							infoBuf.append("null");
						} else {
							infoBuf.append(sessionValue);
						}
						infoBuf.append(")");
						LOG.info(infoBuf.toString());
						LOG.info("Clearing UserDetails from session to trigger re-creation of UserDetails");
					}
					
				} catch (IllegalArgumentException e) {
					// The session entry is left in place on this path.
					LOG.error("Exception fetching property value from UserDetail object for validation.", e);
					return null;
				}
			}
		}
		
		return userDetails;
	}
}
