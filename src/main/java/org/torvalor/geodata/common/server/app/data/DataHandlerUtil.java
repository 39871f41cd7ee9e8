package org.torvalor.geodata.common.server.app.data;

import javax.servlet.ServletContext;

/**
 * Util class providing utilities for the IDataHandler. These utils are
 * generally used to provide an easier link to the IDataHandler.
 * 
 *  
 */
public class DataHandlerUtil
{
   /** The key used to store the DataHandler in the ServletContext. */
   public static final String DATAHANDLER_CONTEXT_KEY = new StringBuilder("__").append(IDataHandler.class.getName()).append("__").toString();
   
   /**
    * Constructor
    * of utility classes.
    */
   private DataHandlerUtil()
   {
      //Do not instantiate
   }
   
   /**
    * Returns the instance of the IDataHandler.
    * 
    * @param inContext The servlet context.
    * @return The instance or <code>null</code>.
    */
   public static IDataHandler getDataHandler(final ServletContext inContext)
   {
      // The cast fails if some other type was stored under this key. Null means no handler has
      // been set up yet, or it was already removed.
      return (IDataHandler) inContext.getAttribute(DATAHANDLER_CONTEXT_KEY);
   }

}
