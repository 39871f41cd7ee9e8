package org.torvalor.geodata.common.server.servlet.filter.security.preauth;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.security.IUserDetails;
import org.torvalor.geodata.common.server.security.IUserDetailsProvider;
import org.torvalor.geodata.common.server.security.UserDetailsImpl;

/**
 * A {@link IUserDetailsProvider} for the http header pre-auth
 * model. The Http headers may contain any subset of:
 * <ul>
 * <li>First name</li>
 * <li>Surname</li>
 * <li>User name</li>
 * <li>roles</li> e.g. roles,role2,role3,role3a
 * <li>groups</li> e.g. grp1,grp2
 * <li>E-mail address</li>
 * </ul>
 * These values must be passed in to the {@link #initialize(Hashtable, String)}
 * method as <code>Hashtable</code>.
 * Keys are User properties from {@link #getValidPropertyNames()} and values are
 * the http request header names.
 * 
 * 
 * @see IUserDetailsProvider
 * @see IUserDetails
 */
public class HttpHeaderUserDetailsProvider implements IUserDetailsProvider
{
    /**
     * Supported property names. The lower level of a {@link IUserDetails} object
     * is pre-auth consumer specific, however we will force IUserDetail-s
     * to conform to this set of property names for uniformity.
     */
    public static final String PROP_FIRSTNAME = "firstName";
    public static final String PROP_SURNAME = "surName";
    public static final String PROP_USERNAME = "userName";
    public static final String PROP_ROLES = "roles";
    public static final String PROP_GROUPS = "groups";
    public static final String PROP_EMAIL = "email";
    
    /** The valid property names, to be used to check against possible code change.
     */ 
    private static final String[] VALID_PROPERTY_NAMES =
    {
        PROP_FIRSTNAME,
        PROP_SURNAME,
        PROP_USERNAME,
        PROP_ROLES,
        PROP_GROUPS,
        PROP_EMAIL,
    };
    
    
    /**
     * Method to check if a given name is listed in the 
     * valid list @see #VALID_PROPERTY_NAMES used for 
     * internal consistency checks.
     * Property names listed in this set are used to describe
     * the bindings between elements in a {@link IUserDetails}
     * instance.
     * 
     * @param inPropertyName The name of the property to check.
     * @return <code>true</code> if the given property name is valid
     *         and <code>false</code> otherwise
     */
    public static boolean isValidPropertyName(final String inPropertyName)
    {
        boolean valid = false;
        // A linear scan over six names. Comparison is case-sensitive, and a null argument returns
        // false without throwing.
        for (int i = 0; i < VALID_PROPERTY_NAMES.length; i++)
        {
            if (VALID_PROPERTY_NAMES[i].equals(inPropertyName))
            {
                valid = true;
                break;
            }
        }
        return valid;
    }
    
    /**
     * Method to access the valid set of property names.
     *  
     * @return The predefined set of valid property names which
     *         by contract can be used with this package.
     *         
     * @see #isValidPropertyName(String)
     * @see #PROP_FIRSTNAME
     * @see #PROP_SURNAME
     * @see #PROP_USERNAME
     * @see #PROP_ROLES
     * @see #PROP_GROUPS
     * @see #PROP_EMAIL
     */
    public static String[] getValidPropertyNames()
    {
        // This returns the internal array itself, so a caller that writes into it changes what
        // isValidPropertyName accepts.
        return VALID_PROPERTY_NAMES;
    }
    
    
    /**
     * One logger is shared by all instances. Debug text built below is guarded by isDebugEnabled,
     * so string building is avoided when debug is off.
     */
    private static Log LOG =
        LogFactory.getLog(HttpHeaderUserDetailsProvider.class);
    
    /** Hash relating property name to the corresponding
     * http header name e.g. {@link #PROP_FIRSTNAME} --> "first-name"
     *
     */
    private Hashtable<String, String> m_propertyToHeader = 
        new Hashtable<String, String>();
    
    /** Reverse link from {@link #m_propertyToHeader}
     * for quick lookup. The <code>m_headerToProperty</code> 
     * should always be kept in sync with {@link #m_propertyToHeader}
     */
    private Hashtable<String, String> m_headerToProperty =
        new Hashtable<String, String>();
    
    
    /** The charset to use for decoding header values read as <code>String</code>.
     * 
     */
    private String m_headerDecodingCharset = null;
    
    
    
    /**
     * Method to get the value of a {@link IUserDetails} property.
     * This again is a method that looks up the property name,
     * assuming a default {@link IUserDetails} implementation,
     * (the signature does not state this, so the "promise" is broken here).
     * Again, property names can differ between consumers so
     * in the generic case this method will have to be overridden
     * by a consumer specific implementation. 
     *
     * @param inProperty            The {@link IUserDetails} property whose value we want to get.
     * @param inUserDetails         The actual {@link IUserDetails} instance to extract property values off.
     *
     * @return The {@link IUserDetails} property value, or <code>null</code> for an unknown property.
     * @throws IllegalArgumentException 
     *              If the multivalued (list&lt;String&gt;) properties of {@link IUserDetails}
     *              are queried as a single value.
     *              
     * @see IUserDetails
     * @see IUserDetails#getGroups()
     * @see IUserDetails#getRoles()
     * @see IUserDetails#getFirstName()
     * @see IUserDetails#getSurName()
     * @see IUserDetails#getUserName()
     * @see IUserDetails#getEmail()
     */
    private static String getUserDetailsPropertyValue(final String inProperty, final IUserDetails inUserDetails)
        throws IllegalArgumentException
    {
        // Groups and roles are lists in IUserDetails, so they cannot be returned through this
        // single-value getter. Callers of getUserDetailsValueForHeader get this exception for
        // headers mapped to them.
        if (PROP_GROUPS.equals(inProperty))
        {
            throw new IllegalArgumentException("groups returns List<String> not String.");
        }
        
        if (PROP_ROLES.equals(inProperty))
        {
            throw new IllegalArgumentException("roles returns List<String> not String.");
        }
        
        if (PROP_FIRSTNAME.equals(inProperty))
        {
            return inUserDetails.getFirstName();    
        }
        
        if (PROP_SURNAME.equals(inProperty))
        {
            return inUserDetails.getSurName();    
        }
        
        if (PROP_USERNAME.equals(inProperty))
        {
            return inUserDetails.getUserName();
        }
        
        if (PROP_EMAIL.equals(inProperty))
        {
            return inUserDetails.getEmail();
        }
        
        // Must be an unsupported type, but since we do
        // checks outside main loop this situation must be an
        // inconsistency in code that we should warn about
        LOG.error("Trying to lookup UserDetails value for unknown property: " + inProperty);
        return null;
    }
    
    
    
    
    /**
     * Method to set the value of a {@link IUserDetails} property.
     * This again is a method that looks up the property name,
     * assuming a default {@link IUserDetails} implementation,
     * (the signature does not state this, so the "promise" is broken here).
     * Again, property names can differ between consumers so
     * in the generic case this method will have to be overridden
     * by a consumer specific implementation. 
     * 
     * NB <i>The <code>inUserDetails</code> may be modified by this operation</i>.
     *
     * @param inProperty            The {@link IUserDetails} property to set.
     * @param inValue               The property value.
     * @param inUserDetails         The actual {@link IUserDetails} instance to store property values in.
     *
     * @see UserDetailsImpl
     * @see UserDetailsImpl#setFirstName(String)
     * @see UserDetailsImpl#setSurName(String)
     * @see UserDetailsImpl#setUserName(String)
     * @see UserDetailsImpl#setEmail(String)
     */
    private static void setUserDetailProperty(final String inProperty, String inValue, final UserDetailsImpl inUserDetails)
    {
        if (PROP_FIRSTNAME.equals(inProperty))
        {
            inUserDetails.setFirstName(inValue);
        }
        else if (PROP_SURNAME.equals(inProperty))
        {
            inUserDetails.setSurName(inValue);
        }
        else if (PROP_USERNAME.equals(inProperty))
        {
            inUserDetails.setUserName(inValue);
        }
        else if (PROP_EMAIL.equals(inProperty))
        {
            inUserDetails.setEmail(inValue);    
        }
        else if (PROP_GROUPS.equals(inProperty))
        {
            // split drops trailing empty strings but keeps leading and inner ones. "a,,b," gives
            // [a, , b], and ",a" gives ["", a]. An input of only commas gives a zero-length array
            // and takes the else branch, while "" gives [""], which is non-empty.
            String[] parts = inValue.split(",");
            if ((parts != null) && (parts.length > 0))
            {
                // Arrays.asList returns a fixed-size list backed by the array, so the stored
                // groups cannot be added to or removed from.
                inUserDetails.setGroups(Arrays.asList(parts));
            }
            else
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug ("Empty groups header: " + inValue);    
                }
            }
        }
        else if (PROP_ROLES.equals(inProperty))
        {
            // Same splitting rules as for groups, for example "r1, r2" keeps the leading space in
            // " r2", since elements are not trimmed.
            String[] parts = inValue.split(",");
            if ((parts != null) && (parts.length > 0))
            {
                inUserDetails.setRoles(Arrays.asList(parts));    
            }
            else
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug ("Empty roles header: " + inValue);   
                }
            }
        }
        else
        {
            // Same consistency warning as in the getter. The value is dropped and the other
            // properties are still set.
            LOG.error("Trying to set UserDetails value for unknown property: " + inProperty
                + ". Value was: " + inValue);
        }
        return;
    }
    

    

    /**
     * Module initialization method. Each class that extends this type should 
     * implement its own initialization method. This method is usually called
     * from the <code>Module</code> <code>init()</code> method as:
     * 
     * <pre>
     * {
     *     IUserDetailsProvider userDetailsProvider = new &lt;impl class&gt;();
     *     userDetailProvider.initialize(&lt;config object&gt;);
     * }
     * </pre>
     * 
     * 
     * 
     * @param inPropertyToHeader    Table of {@link IUserDetails} property names
     *              for a pre-auth consumer to http headers.
     *              The <i>keys</i> here are IUserDetails property names
     *              (valid values are {@link #PROP_FIRSTNAME}, {@link #PROP_SURNAME},
     *              {@link #PROP_USERNAME}, etc.
     *              The value is the name of the corresponding http header storing
     *              this attribute for a given pre-auth consumer.
     *              <em>Required</em>. At least one entry must be provided.
     * @param inHeaderDecodingCharset String. Optional. May be null. The decoding charset to use when reading in http
     *                                      header values as <code>java.lang.String</code>-s.
     *                                      If non-null then the request header values will be converted back
     *                                      to byte arrays and then decoded into <code>java.lang.String</code> using this
     *                                      charset as decoding charset.
     *                                      This may be required if certain non-ASCII chars can not be read in the container's platform
     *                                      default charset.
     *              
     * @throws IllegalArgumentException
     *              In case the content of the input Hashtable is corrupt
     *              
     * @see #getUserDetailsValueForHeader
     */
    public void initialize(final Hashtable<String, String> inPropertyToHeader,
        final String inHeaderDecodingCharset)
        throws IllegalArgumentException
    {
        LOG.info("*** Start initializing ***");
        if (inPropertyToHeader == null)
        {
            throw new IllegalArgumentException("Missing property to header hashtable.");
        }
        
        if (inPropertyToHeader.isEmpty())
        {
            throw new IllegalArgumentException("Empty property to header hashtable.");
        }
        
        Set<String> keys = inPropertyToHeader.keySet();
        Iterator<String> keysIter = keys.iterator();
        while (keysIter.hasNext())
        {
            String key = keysIter.next();
            String header = inPropertyToHeader.get(key);
            // Each entry is validated as it is added. An invalid entry throws partway through,
            // leaving the earlier entries already stored in this instance.
            addPropertyToHeader(key, header);
        }
        
        // A null or blank charset name means no decoding. Values are then used exactly as the
        // container returned them.
        if ((inHeaderDecodingCharset != null) && (inHeaderDecodingCharset.trim().length() > 0))
        {
            try
            {
                // A malformed name throws IllegalCharsetNameException; a well-formed but
                // unsupported name is rejected here too, not later at decode time.
                if (!Charset.isSupported(inHeaderDecodingCharset))
                {
                    throw new IllegalArgumentException("Unsupported charset given to initialize: "
                        + inHeaderDecodingCharset);
                }
            }
            catch (IllegalCharsetNameException e)
            {
                throw new IllegalArgumentException("Illegal charset given to initialize: "
                    + inHeaderDecodingCharset, e);
            }
            // The charset is supported; it is used for decoding header values
            m_headerDecodingCharset = inHeaderDecodingCharset;
            LOG.info("Charset " + m_headerDecodingCharset + " will be used to decode the pre-auth http headers.");
        }
        else
        {
            m_headerDecodingCharset = null;
            LOG.info("No decoding charset given, http headers will be read as platform default charset.");
        }
        
        
        
        // This holds whenever the loop above ran without throwing on a non-empty table, so it only
        // catches an internal inconsistency.
        if (!isInitialized())
        {
            throw new IllegalArgumentException("Not intialized properly");
        }
        
        LOG.info("Property to header configured: " + m_propertyToHeader.toString());
        
        LOG.info("*** End initializing ***");
        return;
    }
    



    // --------------------------------------------------------------------------------------------
    //              ------- HttpHeaderUserDetailsProvider --------
    // --------------------------------------------------------------------------------------------


    /**
     * Checks if a http header name is bound to a {@link IUserDetails} property.
     * 
     * @param inHeaderName  The http header name, surrounding whitespace is ignored.
     * @return <code>true</code> if the header is mapped and <code>false</code> otherwise,
     *         also when not initialized or the name is <code>null</code>.
     */
    public boolean isHeaderNameMapped(final String inHeaderName)
    {
        if (!isInitialized())
        {
            return false;
        }
        
        if (inHeaderName == null)
        {
            return false;
        }
        
        // A null or uninitialized lookup answers false, not throwing, so this is safe to call
        // before initialize.
        return m_headerToProperty.containsKey(inHeaderName.trim());
    }
    
    
    /**
     * Looks up the {@link IUserDetails} value of the property bound to the given http header name.
     * 
     * @param inHeaderName  The http header name.
     * @param inUserDetails The {@link IUserDetails} to read the value from.
     * @return The property value, or <code>null</code> if not initialized.
     * @throws IllegalArgumentException
     *              If an argument is <code>null</code>, the header is not mapped
     *              or the mapped property is multivalued.
     */
    public String getUserDetailsValueForHeader(final String inHeaderName, final IUserDetails inUserDetails)
        throws IllegalArgumentException
    {
        // An uninitialized provider returns null, while a bad argument throws. Callers cannot tell
        // "not initialized" apart from a mapped property whose value is null.
        if (!isInitialized())
        {
            LOG.error("Not initialized when queried for UserDetails values");
            return null;
        }
        
        if (inHeaderName == null)
        {
            throw new IllegalArgumentException("Header argument must not be null");
        }
        
        if (inUserDetails == null)
        {
            throw new IllegalArgumentException("UserDetails argument must not be null");
        }
        
        // Unlike isHeaderNameMapped, the name is not trimmed here, so it must match the stored
        // trimmed name exactly.
        String property = m_headerToProperty.get(inHeaderName);
        if (property == null)
        {
            throw new IllegalArgumentException("No property corresponding to header: " + inHeaderName);
        }
        
        return getUserDetailsPropertyValue(property, inUserDetails);
    }
    
    
    
    // --------------------------------------------------------------------------------------------
    //                  ------- IUserDetailsProvider --------
    // --------------------------------------------------------------------------------------------



    /**
     * The instances of this class must extract the header values for a configured 
     * set of constants.
     * 
     * See {@link #getUserDetailsValueForHeader(String, IUserDetails)} for 
     * further explanation.
     * 
     * {@inheritDoc}
     */
    @Override
    public IUserDetails createUserDetails(final Object inContext)
        throws IllegalArgumentException
    {
        if (inContext == null)
        {
            throw new IllegalArgumentException("Context must not be null");    
        }
        
        // Only servlet requests are supported. Any other context type is rejected, because headers
        // are the only source of user details.
        if (inContext instanceof HttpServletRequest)
        {
            return createHttpHeaderUserDetails((HttpServletRequest)inContext);
        }
        else
        {
            throw new IllegalArgumentException("Context must be an instance of HttpServletRequest");    
        }

    }






    // --------------------------------------------------------------------------------------------
    //                  ------- End IUserDetailsProvider --------
    // --------------------------------------------------------------------------------------------
    
    



    
    
    // --------------------------------------------------------------------------------------------
    //                       ------- PRIVATE --------
    // --------------------------------------------------------------------------------------------


    
    
    /**
     * Checks whether the HttpHeaderProvider is initialized 
     * to be able to receive request header-s and store them as
     * internal, non-pre-auth specific {@link IUserDetails}.
     * 
     * @return <code>true</code> if the instance has been initialized
     *         and <code>false</code> otherwise.
     * @see #initialize(Hashtable, String)
     */
    private boolean isInitialized()
    {
        if (m_propertyToHeader == null)
        {
            return false;
        }
        
        // Initialized means at least one mapping exists. initialize refuses an empty table, so an
        // instance is ready only after a successful initialize.
        if (m_propertyToHeader.isEmpty())
        {
            return false;    
        }
        
        return true;
    }
    
    
    private boolean hasHeaderDecodingCharset()
    {
        if ((m_headerDecodingCharset != null) && (m_headerDecodingCharset.trim().length() > 0))
        {
            return true;    
        }
        return false;
    }
    
    private String getHeaderDecodingCharset()
    {
        return m_headerDecodingCharset;
    }
    
    
    /**
     * Add a binding from a {@link IUserDetails} property
     * name to a http header name. Remember the {@link #m_propertyToHeader} is
     * used to <i>read</i> http header values into the {@link IUserDetails}, 
     * however {@link #m_headerToProperty} is a <i>reverse</i> lookup, meaning that
     * it looks up the {@link IUserDetails} property corresponding to a
     * given request header name.
     * 
     * @param inProperty    The {@link IUserDetails} property name which
     *                      can be {@link #PROP_FIRSTNAME}, {@link #PROP_SURNAME},
     *                      etc from {@link #getValidPropertyNames()}.
     *                      Any property name can be associated with <b>at most one</b> http header
     *                      as source.
     * @param inHeader      The http header <i>name</i>. This is the name of the header that the reading
     *                      pre-auth consumer stores attributes in.
     * @throws IllegalArgumentException
     *              Throws on any invalid input.
     *              
     * @see #initialize(Hashtable, String)
     * @see #m_headerToProperty
     * @see #m_propertyToHeader
     */
    private void addPropertyToHeader(String inProperty, String inHeader)
        throws IllegalArgumentException
    {
        // Both maps are created with the instance, so these guards only matter if a field has been
        // nulled. They keep addPropertyToHeader usable on its own.
        if (m_propertyToHeader == null)
        {
            m_propertyToHeader = new Hashtable<String,String>();
        }
        
        if (m_headerToProperty == null)
        {
            m_headerToProperty = new Hashtable<String,String>();
        }
        
        // For all inputs do strict checks of inputs, we don't want
        // this container component to be inconsistent

        // Check property
        if (inProperty == null)
        {
            throw new IllegalArgumentException("Invalid property. Property names must not be null");
        }
        else
        {
            // Trim it
            inProperty = inProperty.trim();
        }
        
        if (!isValidPropertyName(inProperty))
        {
            throw new IllegalArgumentException(
                "The property " + inProperty
                +  " is invalid. Valid properties are: " + Arrays.asList(HttpHeaderUserDetailsProvider.getValidPropertyNames()));
        }
        
        // A blank header name would match nothing at request time, so it is rejected when the
        // mapping is configured, not silently ignored.
        if ((inHeader == null) || (inHeader.trim().length() <= 0))
        {
           throw new IllegalArgumentException(
            "Empty or null header value for property: " + inProperty);
        }
        else
        {
            // Header names are stored trimmed. isHeaderNameMapped trims its argument before
            // lookup, but getUserDetailsValueForHeader does not, so a padded name is found by one
            // and rejected by the other.
            inHeader = inHeader.trim();            
        }
        
        // If we got through here, then input is not null nor empty, and 
        // we know both the property and the header can be used
        m_propertyToHeader.put(inProperty, inHeader);
        // The reverse map is keyed by header. If two properties name the same header, the later
        // put wins here, while both entries stay in m_propertyToHeader, and the two maps drift
        // apart.
        m_headerToProperty.put(inHeader, inProperty);
        
        return;
        
    }





    /**
     * Reads all values of a possibly repeated request header and returns the first one
     * that is neither <code>null</code> nor empty.
     * 
     * @param inReq             The http servlet request.
     * @param inHeaderName      The http servlet request header name whose first non-null, non-empty (>0) value
     *                          we want to get.
     * @return                  The first header value, for the given <code>headerName</code> which is
     *                          neither <code>null</code> nor has length == 0.
     *                          If there is no such value, the result of <code>getHeader</code> is returned.
     *                          <code>null</code> if the header name is <code>null</code> or the
     *                          header values can not be read.
     */
    private String chooseFirstHeaderWithValue(final HttpServletRequest inReq, final String inHeaderName)
    {
        if (inReq == null)
        {
            throw new IllegalArgumentException("Given httpservletrequest is null");   
        }
        
        if (inHeaderName == null)
        {
            return null;
        }
        
        Enumeration<String> headerValues = inReq.getHeaders(inHeaderName);
        String headerValue = null;
        
        if (headerValues == null)
        {
            return null;
        }
        
        int headersCounter = 0;
        while (headerValues.hasMoreElements())
        {
            headersCounter++;
            headerValue = headerValues.nextElement();
            
            // Repeated headers are scanned in request order, and the first value that is neither
            // null nor empty is used. The rest are ignored.
            if ((headerValue != null) && (headerValue.length() > 0))
            {
                if (LOG.isDebugEnabled())
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("first (header #");
                    sb.append(headersCounter);
                    sb.append(") non-null and not empty value for header '");
                    sb.append(inHeaderName).append("' is '").append(headerValue).append("'");
                    // This is logged at info level even though it is guarded by the debug check,
                    // so it appears only when debug is on but is written as info.
                    LOG.info(sb.toString());
                }
                return headerValue;
            }
        }

        if (LOG.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("All ");
            sb.append(headersCounter);
            sb.append(" values for header '");
            sb.append(inHeaderName);
            sb.append("' was either null or empty.");
            LOG.debug(sb.toString());
        }
        // Reached when every value was null or empty, or none was present. getHeader then gives
        // the first value, which may be "", or null when the header is absent.
        return inReq.getHeader(inHeaderName);
    }


    /**
     * Private construction method for {@link IUserDetails}. Will form the construction logic
     * from http header attributes collecting them into a {@link IUserDetails} object.
     * NB <i>All actions taken by this method (internally at least) are read only</i>.
     *
     * @param inReq    The {@link HttpServletRequest} to extract the http header values from.
     *
     * @return the {@link IUserDetails} object produced, never null.
     * If there are null http headers corresponding to some properties, then those properties will be null (not string "null").
     *
     * @see #m_propertyToHeader
     * @see IUserDetails
     * @see UserDetailsImpl
     * @see UserDetailsImpl#setFirstName(String)
     * @see UserDetailsImpl#setSurName(String)
     * @see UserDetailsImpl#setUserName(String)
     * @see UserDetailsImpl#setEmail(String)
     */
    private IUserDetails createHttpHeaderUserDetails(final HttpServletRequest inReq)
    {
        // Iterate through all http header bindings and store the information in a
        // UserDetails object
        boolean debug = LOG.isDebugEnabled();
        boolean decodeHeaders = hasHeaderDecodingCharset();
        // The debug flag is read once per request, so a log level change takes effect at the next
        // request.
        if (debug)
        {
            if (decodeHeaders)
            {
                LOG.debug("***** Create new UserDetails (decode using " + getHeaderDecodingCharset() + ") ******");
            }
            else
            {
                LOG.debug("***** Create new UserDetails (no decode charset) ******");
            }
        }
        UserDetailsImpl userDetails = new UserDetailsImpl();
        
        // Use the property to header bindings, each entry gives the
        // property name and the header to read its value from
        Set<Map.Entry<String, String>> entries = m_propertyToHeader.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> propToHeader = iterator.next();
            String headerName = propToHeader.getValue();
            if (debug)
            {
                LOG.debug ("Getting value for request header: " + headerName);
            }

            String headerValue = chooseFirstHeaderWithValue(inReq, headerName);
            String property = propToHeader.getKey();
            // Only a null value skips the property. An empty string is still set, and for groups
            // or roles it becomes a one-element list holding "".
            if (headerValue != null)
            {
                if (decodeHeaders)
                {
                    try
                    {
                        // Passing null as the current charset makes PreAuthUtils assume the
                        // container read the header as ISO-8859-1 before re-decoding it with the
                        // configured charset.
                        headerValue = PreAuthUtils.convertFromCharsetBytes(headerValue, null, getHeaderDecodingCharset());
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // The initialize method only accepts a supported charset, so this is not
                        // expected; the undecoded value is kept.
                        LOG.error("Unable to decode header value using charset: " + getHeaderDecodingCharset(), e);
                    }
                }
                setUserDetailProperty(property, headerValue, userDetails);
                if (debug)
                {
                    LOG.debug ("Setting " + headerName + " header as UserDetails property: " + property
                        + " value: " + headerValue);
                }
            }
            else
            {
                if (debug)
                {
                    LOG.debug ("Empty " + headerName + " header =  null. UserDetails property: "
                        + property + " will be null");
                }
            }
        }
        
        
        if (debug)
        {
            LOG.debug("UserDetails created:");
            LOG.debug(userDetails.toString());
            if (decodeHeaders)
            {
                LOG.debug("***** Done creating new UserDetails (decode using " + getHeaderDecodingCharset() + ") ******");
            }
            else
            {
                LOG.debug("***** Done creating new UserDetails (no decode charset) ******");
            }
        }
        
        return userDetails;
    }
    
    
    // --------------------------------------------------------------------------------------------
    //                       ------- End PRIVATE --------
    // --------------------------------------------------------------------------------------------
    
}
