/*
 * Holds a user's name parts, email, roles and groups in mutable fields filled through setters and
 * read through the IUserDetails getters. As a Principal, it reports the user name from getName,
 * and toString renders the fields as brace-delimited text.
 */
package org.torvalor.geodata.common.server.security;

import java.security.Principal;
import java.util.Collection;
import java.util.List;

/**
 * Simple bean implementation of {@link IUserDetails} that also serves as a {@link Principal}.
 */
public class UserDetailsImpl implements IUserDetails, Principal
{
   /**
    * Each field starts null and stays null until its setter runs, so any getter may return null.
    */
   String m_firstName = null;
   String m_surName = null;
   String m_userName = null;
   String m_email = null;

   /**
    * The list setters store the caller's list reference, so later changes to that list show
    * through getRoles and getGroups.
    */
   List<String> m_roles = null;
   List<String> m_groups = null;

   public UserDetailsImpl()
   {
   }

   public String getFirstName()
   {
      return m_firstName;
   }

   public Collection<String> getGroups()
   {
      return m_groups;
   }

   public Collection<String> getRoles()
   {
      return m_roles;
   }

   public String getSurName()
   {
      return m_surName;
   }

   public String getUserName()
   {
      return m_userName;
   }

   public String getEmail()
   {
      return m_email;
   }
   
   public void setFirstName(String inFirstName)
   {
      m_firstName = inFirstName;
   }
   
   public void setSurName(String inSurName)
   {
      m_surName = inSurName;
   }
   
   public void setUserName(String inUserName)
   {
      m_userName = inUserName;
   }
   
   public void setEmail(String inEmail)
   {
      m_email = inEmail;
   }
   
   public void setRoles(List<String> inRoles)
   {
      m_roles = inRoles;
   }
   
   public void setGroups(List<String> inGroups)
   {
      m_groups = inGroups;
   }

   @Override
   public String toString()
   {
      // A null field leaves its label empty; with only userName "jdoe" set, the result is
      // {firstName:, surName:, userName:jdoe, roles:, groups:}. Email is never included.
      StringBuilder buf = new StringBuilder();
      buf.append("{firstName:");
      String firstName = this.getFirstName();
      if (firstName != null)
      {
         buf.append(firstName);
      }

      buf.append(", surName:");
      String surName = this.getSurName();
      if (surName != null)
      {
         buf.append(surName);
      }

      buf.append(", userName:");
      String userName = this.getUserName();
      if (userName != null)
      {
         buf.append(userName);
      }

      buf.append(", roles:");
      Collection<String> roles = this.getRoles();
      if (roles != null)
      {
         buf.append(roles.toString());
      }

      buf.append(", groups:");
      Collection<String> groups = this.getGroups();
      if (groups != null)
      {
         buf.append(groups.toString());
      }

      buf.append("}");

      return buf.toString();
   }

   /**
    * Returns null until setUserName has been called.
    */
   public String getName()
   {
      return getUserName();
   }

}
