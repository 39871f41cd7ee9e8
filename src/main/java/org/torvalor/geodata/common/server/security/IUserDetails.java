package org.torvalor.geodata.common.server.security;

import java.util.Collection;

/**
 * Details of an authenticated user.
 */

public interface IUserDetails
{
   /** The key for the user details assigned to the session */
   public static final String SESSION_KEY = "IUSERDETAILS_SESSION_KEY";
   
   /**
    * The session stores the implementing object under SESSION_KEY, so it holds whatever these
    * getters return.
    */
   String getUserName();
   String getFirstName();
   String getSurName();
   String getEmail();

   Collection<String> getRoles();
   Collection<String> getGroups();
}
