package org.torvalor.geodata.common.server.security;

/**
 * The IUserDetailsProvider provides access to
 * additional fields of a UserDetails object.
 * 
 * 
 */
public interface IUserDetailsProvider
{
   /**
    * Creates an IUserDetails object.
    * 
    * @param inIdentifier The unique user identifier (username).
    * @return An IUserDetails object.
    * @throws IllegalArgumentException If the identifier is invalid.
    */
   IUserDetails createUserDetails(Object inIdentifier) throws IllegalArgumentException;
}
