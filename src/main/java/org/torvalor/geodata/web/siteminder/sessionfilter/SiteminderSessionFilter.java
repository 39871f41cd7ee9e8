package org.torvalor.geodata.web.siteminder.sessionfilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter should check if we are authenticated already:
 * 1) REQUEST CONTAINS SESSION COOKIE?
 * => Yes: Use values from it
 * => No: Authenticate, set up redirect coming back here
 *   - Extract auth header, if any
 *   - Get an authenticated session from the simulator using any auth header
 *   - Add the cookie we got with that session to the response
 *   - Continue the filter chain with the session headers injected
 */
public class SiteminderSessionFilter implements Filter
{
  private static final Log LOG = LogFactory.getLog(SiteminderSessionFilter.class);
  
  public static final String SITEMINDER_URL_PARAM = "siteminderUrl";
  public static final String SITEMINDER_TARGETURL_PARAM = "targetUrlParamName";
  public static final String SITEMINDER_AUTHTYPE_PARAM = "authType";
  public static final String SITEMINDER_AUTHREALM_PARAM = "authRealm";
  public static final String SITEMINDER_COOKIENAME_PARAM = "siteminderCookieName";
  public static final String SITEMINDER_IGNOREPATH_PARAM = "ignorePaths";
  public static final String SITEMINDER_REQUIRE_CHALLENGECOOKIE_PARAM = "requireChallengeCookie";
  public static final String SITEMINDER_CHALLENGECOOKIE_PARAM = "challengeCookie";
  public static final String SITEMINDER_USERHEADERNAME_PARAM = "userHeaderName";
  public static final String SITEMINDER_ROLESHEADERNAME_PARAM = "rolesHeaderName";
  public static final String SITEMINDER_GROUPHEADERNAME_PARAM = "groupHeaderName";
  public static final String SITEMINDER_FIRSTNAMEHEADERNAME_PARAM = "firstnameHeaderName";
  public static final String SITEMINDER_SURNAMEHEADERNAME_PARAM = "surnameHeaderName";
  public static final String SITEMINDER_EMAILHEADERNAME_PARAM = "emailHeaderName";

  public static final String SMSESSION_QUERY = "smsessionquery";
  
  private static final String DISABLED_URL = "DISABLED";
  private static final String AUTH_TYPE_FORM = "Form";
  private static final String AUTH_TYPE_BASIC = "Basic";
  private static final String BASICAUTH_WWW_AUTHENTICATE = "WWW-Authenticate";
  private static final String BASICAUTH_AUTHORIZATION = "Authorization";
  
  String m_siteminderUrl = null;
  String m_targetUrlParamName = "targetUrl";
  String m_cookieNameToVerify = "SMSESSION";
  String m_userHeaderName = "SM_USER";
  String m_rolesHeaderName = "SM_ROLES";
  String m_groupHeaderName = "SM_GROUP";
  String m_firstnameHeaderName = "SM_FIRSTNAME";
  String m_surnameHeaderName = "SM_SURNAME";
  String m_emailHeaderName = "SM_EMAIL";
  String m_authType = AUTH_TYPE_FORM;
  String m_authRealm = "SiteminderSimulator";
  List<String> m_ignorePaths = null;
  boolean m_requireChallengeCookie = false;
  String m_challengeCookieName = "SMCHALLENGE";
  String m_challengeCookieValue = "YES";
  
  SiteminderSessionCache m_sessionCache = null;
  
  boolean m_disabled = false;
  
  /**
   * Init filter.
   */
  public void init(FilterConfig inConfig) throws ServletException
  {
    LOG.info("************* Initialize SiteminderSessionFilter *********");

    m_siteminderUrl = inConfig.getInitParameter(SITEMINDER_URL_PARAM);
    // "DISABLED" is matched ignoring case and stops init before any other parameter is read.
    // Nothing else is configured and no session cache is created.
    if (DISABLED_URL.equalsIgnoreCase(m_siteminderUrl))
    {
      LOG.info(SITEMINDER_URL_PARAM + " = " + m_siteminderUrl);
      LOG.info("SiteminderSessionFilter disabled, aborting initialize.");
      LOG.info("************* Done Initialize SiteminderSessionFilter *********");
      m_disabled = true;
      return;
    }
    
    LOG.info(SITEMINDER_URL_PARAM + " = " + m_siteminderUrl);
    // A missing or blank URL fails deployment of the filter, instead of failing later on each
    // request.
    if (m_siteminderUrl == null || m_siteminderUrl.trim().length() == 0)
    {
     throw new ServletException("Missing required init param " + 
         SITEMINDER_URL_PARAM); 
    }
    
    String targetUrlParamName = inConfig.getInitParameter(SITEMINDER_TARGETURL_PARAM);
    if (targetUrlParamName != null && targetUrlParamName.trim().length() != 0)
    {
      m_targetUrlParamName = targetUrlParamName.trim();
    }
    LOG.info(SITEMINDER_TARGETURL_PARAM + " = " + m_targetUrlParamName);

    String cookieName = inConfig.getInitParameter(SITEMINDER_COOKIENAME_PARAM);
    if (cookieName != null && cookieName.trim().length() != 0)
    {
      m_cookieNameToVerify = cookieName.trim();
    }
    LOG.info(SITEMINDER_COOKIENAME_PARAM + " = " + m_cookieNameToVerify);

    String userHeaderName = 
      inConfig.getInitParameter(SITEMINDER_USERHEADERNAME_PARAM);
    if (userHeaderName != null && userHeaderName.trim().length() > 0)
    {
      m_userHeaderName = userHeaderName.trim();
    }
    LOG.info(SITEMINDER_USERHEADERNAME_PARAM + " = " + m_userHeaderName);

    String rolesHeaderName = 
      inConfig.getInitParameter(SITEMINDER_ROLESHEADERNAME_PARAM);
    if (rolesHeaderName != null && rolesHeaderName.trim().length() > 0)
    {
      m_rolesHeaderName = rolesHeaderName.trim();
    }
    LOG.info(SITEMINDER_ROLESHEADERNAME_PARAM + " = " + m_rolesHeaderName);

    String groupHeaderName = 
      inConfig.getInitParameter(SITEMINDER_GROUPHEADERNAME_PARAM);
    if (groupHeaderName != null && groupHeaderName.trim().length() > 0)
    {
      m_groupHeaderName = groupHeaderName.trim();
    }
    LOG.info(SITEMINDER_GROUPHEADERNAME_PARAM + " = " + m_groupHeaderName);

    String firstnameHeaderName = 
      inConfig.getInitParameter(SITEMINDER_FIRSTNAMEHEADERNAME_PARAM);
    if (firstnameHeaderName != null && firstnameHeaderName.trim().length() > 0)
    {
      m_firstnameHeaderName = firstnameHeaderName.trim();
    }
    LOG.info(SITEMINDER_FIRSTNAMEHEADERNAME_PARAM + " = " + m_firstnameHeaderName);

    String surnameHeaderName = 
      inConfig.getInitParameter(SITEMINDER_SURNAMEHEADERNAME_PARAM);
    if (surnameHeaderName != null && surnameHeaderName.trim().length() > 0)
    {
      m_surnameHeaderName = surnameHeaderName.trim();
    }
    LOG.info(SITEMINDER_SURNAMEHEADERNAME_PARAM + " = " + m_surnameHeaderName);

    String emailHeaderName = 
      inConfig.getInitParameter(SITEMINDER_EMAILHEADERNAME_PARAM);
    if (emailHeaderName != null && emailHeaderName.trim().length() > 0)
    {
      m_emailHeaderName = emailHeaderName.trim();
    }
    LOG.info(SITEMINDER_EMAILHEADERNAME_PARAM + " = " + m_emailHeaderName);

    String auth = inConfig.getInitParameter(SITEMINDER_AUTHTYPE_PARAM);
    // Any value other than "Basic", ignoring case, including a missing or misspelled one, leaves
    // Form auth in effect.
    if (AUTH_TYPE_BASIC.equalsIgnoreCase(auth))
    {
      m_authType = AUTH_TYPE_BASIC;
    }
    LOG.info(SITEMINDER_AUTHTYPE_PARAM + " = " + m_authType);

    String authRealm = inConfig.getInitParameter(SITEMINDER_AUTHREALM_PARAM);
    // Values starting with "@" are treated as not set and the default is kept. The realm is
    // trimmed before this check.
    if (authRealm != null && authRealm.trim().length() > 0 &&
        !authRealm.trim().startsWith("@"))
    {
      m_authRealm = authRealm.trim();
    }
    LOG.info(SITEMINDER_AUTHREALM_PARAM + " = " + m_authRealm);

    String ignorePaths = inConfig.getInitParameter(SITEMINDER_IGNOREPATH_PARAM);
    // The "@" check here is done on the untrimmed value, so " @x" is parsed as a path list.
    if (ignorePaths != null && ignorePaths.trim().length() > 0 &&
       !ignorePaths.startsWith("@"))
    {
        // comma-separated, only wildcard * allowed
        // ex: /secure/somepath/*,/secure/otherpath/*,/other/path
        m_ignorePaths = parseIgnorePaths(ignorePaths);
    }
    if (m_ignorePaths == null)
    {
      LOG.info(SITEMINDER_IGNOREPATH_PARAM + " = 'no ignore paths configured'");
    }
    else
    {
      LOG.info(SITEMINDER_IGNOREPATH_PARAM + " = " + m_ignorePaths);
    }

    String requireChallengeCookie = 
      inConfig.getInitParameter(SITEMINDER_REQUIRE_CHALLENGECOOKIE_PARAM);
    // The challenge cookie name and value are read only when requireChallengeCookie is "true",
    // ignoring case. Otherwise the defaults are logged but not used.
    if ("true".equalsIgnoreCase(requireChallengeCookie))
    {
      m_requireChallengeCookie = true;
      String challengeCookie = inConfig.getInitParameter(SITEMINDER_CHALLENGECOOKIE_PARAM);
      if (challengeCookie != null && challengeCookie.trim().length() > 0 &&
          !challengeCookie.startsWith("@"))
      {
        parseChallengeCookieParam(challengeCookie);
      }
    }
    LOG.info(SITEMINDER_REQUIRE_CHALLENGECOOKIE_PARAM + " = " + Boolean.toString(m_requireChallengeCookie));
    LOG.info(SITEMINDER_CHALLENGECOOKIE_PARAM + " = '" +
                           m_challengeCookieName + "=" +
                           m_challengeCookieValue + "'");

    // since all should be ok, create session cache
    m_sessionCache = new SiteminderSessionCache();
    // These names are what the cache fetches from the Siteminder URL and later injects. Changing a
    // header name param changes both the fetch and the injection.
    ArrayList<String> headersToFetch = new ArrayList<String>();
    headersToFetch.add(m_userHeaderName);
    headersToFetch.add(m_rolesHeaderName);
    headersToFetch.add(m_groupHeaderName);
    headersToFetch.add(m_firstnameHeaderName);
    headersToFetch.add(m_surnameHeaderName);
    headersToFetch.add(m_emailHeaderName);
    // Init parameters are read only here. Changing them requires the filter to be initialised
    // again.
    m_sessionCache.initialize(m_siteminderUrl, SMSESSION_QUERY, headersToFetch, m_cookieNameToVerify);

    LOG.info("************* Done Initialize SiteminderSessionFilter *********");
  }

  /**
   * Cleanup, shutdown.
   */
  public void destroy()
  {
    LOG.info("************* Shutdown SiteminderSessionFilter *********");

    // The cache is disposed and released, so a filter instance is not usable after destroy without
    // another init.
    m_siteminderUrl = null;
    m_targetUrlParamName = null;
    
    if (m_sessionCache != null)
    {
      m_sessionCache.dispose();
      m_sessionCache = null;
    }
    
    LOG.info("************* Done Shutdown SiteminderSessionFilter *********");
  }
  
  /**
   * Parse comma-separated list of paths where * means wildcard.
   * Ex: /path/*, ,, /other/path => {/path/*, /other/path}
   * 
   * @param inIgnorePaths  comma-separated list of paths with wildcards
   * @return  list of paths, or null if nothing to return
   */
  protected List<String> parseIgnorePaths(String inIgnorePaths)
  {
    // Returns null for null or blank input. init then logs that no ignore paths are configured,
    // and isIgnorePath treats null and empty lists the same.
    if (inIgnorePaths == null || inIgnorePaths.trim().length() <= 0)
    {
      return null;
    }
    
    String[] parts = inIgnorePaths.split(",");
    if (parts == null || parts.length == 0)
    {
      return null;
    }
    
    List<String> trimmedIgnoredPaths = new ArrayList<String>();
    for (int i = 0; i < parts.length; ++i)
    {
      String ignore = parts[i];
      if (ignore != null && ignore.trim().length() > 0)
      {
        trimmedIgnoredPaths.add(ignore.trim());
      }
    }
    
    return trimmedIgnoredPaths;
  }
  
  /**
   * Parse challenge cookie param into name=value on format NAME=VALUE.
   * 
   * @param inChallengeCookie  name=value string
   */
  protected void parseChallengeCookieParam(String inChallengeCookie)
  {
    if (inChallengeCookie == null)
    {
      return;
    }

    if (inChallengeCookie.trim().length() <= 0)
    {
      return;
    }

    // String.split drops trailing empty parts, so "NAME=" yields one element and is ignored,
    // keeping the defaults. "A=B=C" uses only "A" and "B". Name and value are trimmed but may be
    // empty, as in "=YES".
    String[] parts = inChallengeCookie.split("=");
    if (parts == null || parts.length < 2)
    {
      return;
    }

    String name = parts[0];
    String value = parts[1];
    if (name != null && value != null)
    {
      m_challengeCookieName = name.trim();
      m_challengeCookieValue = value.trim();
    }
  }
  
  /**
   * Check for valid session. If we have a session cookie, 
   * then check its value.
   * 
   * @param inReq  request
   * @return  true if it seems someone is logged in
   */
  protected boolean hasSiteminderSession(HttpServletRequest inReq)
  {
    // if we have a session cookie, assume session ok
    String sessionId = getSiteminderSession(inReq);
    // Only the presence of a non-blank cookie is checked here. Whether the session is real is
    // decided by the cache lookup in doFilter.
    if (sessionId != null && sessionId.trim().length() > 0)
    {
      return true;
    }
    
    return false;
  }

  /**
   * See if request has a special cookie, ex: SMCHALLENGE.
   * 
   * @param inReq  request
   * @return  true if cookie exists in the request with the configured value
   */
  protected boolean hasChallengeCookie(HttpServletRequest inReq)
  {
    boolean challengeCookieMatch = false;
    Cookie[] cookies = inReq.getCookies();
    if (cookies == null || cookies.length <= 0)
    {
      return challengeCookieMatch;
    }
    
    // Only the first cookie whose name matches, ignoring case, is examined. If its value differs,
    // the loop stops and returns false even when a later cookie with the same name has the
    // configured value.
    for (int i = 0; i < cookies.length; ++i)
    {
      if (m_challengeCookieName.equalsIgnoreCase(cookies[i].getName()))
      {
        String value = cookies[i].getValue();
        if (m_challengeCookieValue.equalsIgnoreCase(value))
        {
          challengeCookieMatch = true;
        }
        break;
      }
    }
    
    return challengeCookieMatch;
  }
  
  /**
   * Check for configured session cookie name,
   * return its value (null if not found).
   * 
   * @param inReq  request
   * @return  value of cookie or null if not found
   */
  public String getSiteminderSession(HttpServletRequest inReq)
  {
    String sessionId = null;
    Cookie[] cookies = inReq.getCookies();
    if (cookies == null || cookies.length <= 0)
    {
      return sessionId;
    }
    
    // The first cookie whose name matches the configured session cookie name, ignoring case, wins.
    // Later duplicates are not considered.
    for (int i = 0; i < cookies.length; ++i)
    {
      if (m_cookieNameToVerify.equalsIgnoreCase(cookies[i].getName()))
      {
        sessionId = cookies[i].getValue();
        break;
      }
    }
    
    return sessionId;
  }

  /**
   * Called for each request so we can inject session headers into the request.
   * 
   * @param inRequest  request we should check headers in
   * @param inResponse  response to which we send redirect if no headers
   * @param inFilterChain  filter chain to continue
   * @throws IOException  fully up to caller to handle
   * @throws ServletException  from the filter chain
   */
  public void doFilter(ServletRequest inRequest, ServletResponse inResponse,
      FilterChain inFilterChain) throws IOException, ServletException
  {
    if (m_disabled)
    {
      // passthrough in case we are disabled for some reason
      inFilterChain.doFilter(inRequest, inResponse);
      return;
    }
    
    HttpServletRequest req = (HttpServletRequest) inRequest;
    HttpServletResponse res = (HttpServletResponse) inResponse;

    if (isIgnorePath(req))
    {
      if (LOG.isTraceEnabled())
      {
        StringBuilder trace = new StringBuilder();
        trace.append("URI: ");
        trace.append(req.getRequestURI());
        trace.append(" is ignored. Skipping auth. check.");
        LOG.trace(trace.toString());
      }
      
      inFilterChain.doFilter(inRequest, inResponse);
      return;
    }
    
    if (hasSiteminderSession(req))
    {
      // yes we have a session key, check siteminder for details (if cached)
      String sessionId = getSiteminderSession(req);
      SessionInfo sessionInfo = null;
      try 
      {
        // An IllegalArgumentException from the cache is answered with 500 and its message, not
        // with a new login. Any other lookup failure that returns null falls through to
        // re-authentication below.
        sessionInfo = m_sessionCache.getSessionInfoForSession(sessionId);
      } 
      catch (IllegalArgumentException e) 
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        return;
      }
      // A session cookie whose info cannot be resolved is treated like a missing session. With
      // Form auth this means a redirect to login, and with Basic auth it means a new credentials
      // check.
      if (sessionInfo != null && sessionInfo.getHeaders() != null)
      {
        // ok, use it to access headers
        HeaderInjectRequestWrapper myRequest = 
          new HeaderInjectRequestWrapper(req,
            sessionInfo.getHeaders());
        inFilterChain.doFilter(myRequest, inResponse);
      }
      else
      {
        // can't resolve session info, force relogin
        if (LOG.isWarnEnabled())
        {
          StringBuilder warn = new StringBuilder();
          warn.append("Session cookie found but unable to fetch session information from ");
          warn.append(m_siteminderUrl);
          warn.append(". Redirect to login form or do Basic auth.");
          LOG.warn(warn.toString());
        }
        doMissingSiteminderSession(req, res, inFilterChain);
      }
    }
    else
    {
      // no session cookie, check auth
      if (LOG.isTraceEnabled())
      {
        LOG.trace("No session cookie found, perform authentication.");
      }
      doMissingSiteminderSession(req, res, inFilterChain);
    }
  }
  
  /**
   * With Basic auth, use the Authorization header to attempt to
   * log in to the system, or tell the user-agent to authenticate.
   * With Form auth, redirect to the login form.
   * 
   * @param inReq  request
   * @param inRes  response
   * @param inFilterChain  filter chain to continue
   * @throws IOException  fully up to caller to deal with
   * @throws ServletException  from the filter chain
   */
  protected void doMissingSiteminderSession(HttpServletRequest inReq,
      HttpServletResponse inRes, FilterChain inFilterChain) throws IOException,
      ServletException
  {
    if (isBasicAuth())
    {
      // Basic Authentication, either we reply with 401 or 
      // we check authentication header and use that
      doBasicAuth(inReq, inRes, inFilterChain);
    }
    else
    {
      // Form-based Authentication, redirect to login form
      doFormAuth(inReq, inRes);
    }
  }
  
  /**
   * Creates url back to login @ siteminder,
   * using configured target url param name (defaults
   * to "targetUrl").
   * 
   * @param inOriginalTarget  url to target
   * @return  url to login @ siteminder
   */
  private String createRedirectUrl(StringBuffer inOriginalTarget)
  {
    // Append: <targeturl>
    StringBuffer buf = new StringBuffer();
    buf.append(m_siteminderUrl);
    
    if (m_siteminderUrl.indexOf("?") != -1)
    {
      // somethings already on the url, append to it
      buf.append("&");
    }
    else
    {
      // nothing on the URL, lets add a question mark
      buf.append("?");
    }
    buf.append(m_targetUrlParamName);
    buf.append("=");

    // encode the target url, including its query string
    try
    {
      String encodedTarget = URLEncoder.encode(inOriginalTarget.toString(), 
          "UTF-8");
      buf.append(encodedTarget);
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the JVM, so this branch is not expected to run. If it did,
      // the URL would end with "targetUrl=" and no value.
      e.printStackTrace();
    }
    
    return buf.toString();
  }
  
  /**
   * Perform Basic Authentication. If no Basic authentication details
   * found in the request, tell browser its time to authenticate. Configured
   * realm is sent.
   */
  private void doBasicAuth(HttpServletRequest inReq, HttpServletResponse inResp,
      FilterChain inFilterChain) throws IOException, ServletException
  {
    // Authorization: Basic <base64 username:password>
    String authHeader = inReq.getHeader(BASICAUTH_AUTHORIZATION);
    if (authHeader == null || authHeader.trim().length() <= 0)
    {
      // no authorization given, just send authenticate header as response
      LOG.error("Header Authorization was null or empty, sending 401 response.");
      sendAuthenticateResponse(inResp);
      return;
    }
    
    // The challenge cookie is checked only after an Authorization header is present. A first
    // request without the header always gets a plain 401, with or without the cookie.
    if (isRequireChallengeCookie() && !hasChallengeCookie(inReq))
    {
      StringBuilder warn = new StringBuilder();
      warn.append("Challenge cookie required but not found. Cookie: '");
      warn.append(m_challengeCookieName);
      warn.append("=");
      warn.append(m_challengeCookieValue);
      warn.append("'");
      LOG.warn(warn.toString());
      if (LOG.isTraceEnabled())
      {
        StringBuilder trace = new StringBuilder();
        trace.append("Cookies in request: ");
        trace.append(inReq.getHeader("Cookie"));
        LOG.trace(trace.toString());
      }
      sendAuthenticateResponse(inResp);
      return;
    }

    // determine auth type
    String[] parts = authHeader.split(" ");
    if (parts == null || parts.length < 2)
    {
      LOG.error("Header Authorization was uncomplete, sending 401 response");
      sendAuthenticateResponse(inResp);
      return;
    }
    String scheme = parts[0];
    String encodedCredentials = parts[1];
    if (scheme == null || encodedCredentials == null || 
        encodedCredentials.trim().length() <= 0)
    {
      LOG.error("Header Authorization was uncomplete, sending 401 response");
      sendAuthenticateResponse(inResp);
      return;
    }
    
    // The scheme is compared ignoring case, so "basic" is accepted as well as "Basic".
    if (!AUTH_TYPE_BASIC.equalsIgnoreCase(scheme.trim()))
    {
      StringBuilder warn = new StringBuilder();
      warn.append("Invalid authorization scheme, only ");
      warn.append(AUTH_TYPE_BASIC);
      warn.append(" supported. Given http header scheme: ");
      warn.append(scheme);
      warn.append(". Sending 401 response.");
      LOG.warn(warn.toString());
      sendAuthenticateResponse(inResp);
      return;
    }
    
    // everything ok, use authentication info to 
    // contact central location and get seed session cookie with headers
    if (LOG.isTraceEnabled())
    {
      LOG.trace("Authorization header parsed ok. Start fetching session cookie and headers from simulator (or from cache).");
    }
    SessionInfo sessionInfo = null;
    try
    {
      sessionInfo = m_sessionCache.getSessionInfoForAuthorization(
        encodedCredentials);
    }
    catch(IllegalArgumentException e)
    {
      LOG.error("Illegal argument given, sending 401 response.", e);
      sendAuthenticateResponse(inResp);
      return;
    }
    
    // All three parts are needed: the id and cookie for the response, and the headers for the
    // wrapped request. A partial result is answered with 401.
    if (sessionInfo == null || sessionInfo.getSessionId() == null || 
        sessionInfo.getHeaders() == null)
    {
      LOG.warn("Session info returned from simulator or cache was uncomplete. Possible username mismatch? Sending 401 response.");
      sendAuthenticateResponse(inResp);
      return;
    }
    
    // got session cookie + headers
    // save session cookie with response
    // upgrade request with headers
    Cookie sessionCookie = sessionInfo.getSessionCookie();
    inResp.addCookie(sessionCookie);

    if (LOG.isTraceEnabled())
    {
      StringBuilder trace = new StringBuilder();
      trace.append("Session info received from simulator (or cache), apply session cookie to response AND request. Cookie: ");
      trace.append(sessionCookie.getName());
      trace.append("=");
      trace.append(sessionCookie.getValue());
      LOG.trace(trace.toString());
    }

    // The headers from the session info replace what the downstream chain reads for the configured
    // header names on this request.
    HeaderInjectRequestWrapper myRequest =
      new HeaderInjectRequestWrapper(inReq, sessionInfo.getHeaders(),
        sessionCookie);
    inFilterChain.doFilter(myRequest, inResp);
  }

  /**
   * Send response with <pre>WWW-Authenticate: Basic realm=<realm></pre> header.
   * 
   * @throws IOException
   */
  private void sendAuthenticateResponse(HttpServletResponse inRes) throws IOException
  {
    // HTTP Status 401    
    inRes.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    
    StringBuilder header = new StringBuilder();
    header.append(AUTH_TYPE_BASIC);
    header.append(" realm=\"");
    header.append(m_authRealm);
    header.append("\"");
    inRes.setHeader(BASICAUTH_WWW_AUTHENTICATE, header.toString());
    inRes.flushBuffer();
    
    if (LOG.isTraceEnabled())
    {
      StringBuilder trace = new StringBuilder();
      trace.append(HttpServletResponse.SC_UNAUTHORIZED);
      trace.append(" Response sent with header: ");
      trace.append(BASICAUTH_WWW_AUTHENTICATE);
      trace.append(" ");
      trace.append(header.toString());
      LOG.trace(trace.toString());
    }
  }

  private void doFormAuth(HttpServletRequest inReq, HttpServletResponse inResp)
      throws IOException
  {
    // URL (target url) encoded and used as param
    StringBuffer targetUrl = inReq.getRequestURL();
    String queryString = inReq.getQueryString();
    if (queryString != null)
    {
      targetUrl.append("?");
      targetUrl.append(queryString);
    }
    // The redirect carries the full target URL, encoded, as the value of the configured parameter.
    String redirect = createRedirectUrl(targetUrl);
    try
    {
      inResp.sendRedirect(inResp.encodeRedirectURL(redirect));
    }
    catch (IllegalStateException e)
    {
      inResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
  
  protected boolean isRequireChallengeCookie()
  {
    return m_requireChallengeCookie;
  }
  
  protected boolean isBasicAuth()
  {
    return AUTH_TYPE_BASIC.equalsIgnoreCase(m_authType);
  }
  
  protected boolean isIgnorePath(HttpServletRequest inReq)
  {
    if (m_ignorePaths == null || m_ignorePaths.size() <= 0)
    {
      return false;
    }
    
    String context = inReq.getContextPath();
    // The container's decoded and normalised path is matched, not the raw request URI, so ".."
    // segments and path parameters cannot lead from an ignored prefix to a protected path.
    String requestURI = context + inReq.getServletPath()
      + (inReq.getPathInfo() == null ? "" : inReq.getPathInfo());
    
    // The context path is stripped only when the URI is strictly longer than it. A request for
    // exactly "/app" with context "/app" is therefore matched as "/app", not as an empty path.
    if (context != null && context.trim().length() > 0 && 
        requestURI.length() > context.length())
    {
      requestURI = requestURI.substring(context.length());
    }
    
    boolean ignore = false;
    for (String ignored : m_ignorePaths)
    {
      if (ignored == null)
      {
        continue;
      }
      
      if (ignored.endsWith("*"))
      {
        String prefix = ignored.substring(0, ignored.length()-1);
        if (requestURI.startsWith(prefix))
        {
          ignore = true;
          break; // foreach
        }
      }
      else
      {
        if (requestURI.equalsIgnoreCase(ignored))
        {
          ignore = true;
          break; // foreach
        }
      }
    }
    
    return ignore;
  }
  
}
