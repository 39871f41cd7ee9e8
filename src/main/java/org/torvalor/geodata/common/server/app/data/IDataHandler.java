package org.torvalor.geodata.common.server.app.data;

import java.sql.Connection;

/**
 * The IDataHandler provides a central instance to handle
 * data-specific operations as get/set connections and
 * connection & external resource pooling. 
 * 
 * In order to use the DataHandler, it has to be stored
 * into the ServletContext with a the following key:
 * {@link DataHandlerUtil#DATAHANDLER_CONTEXT_KEY}.
 * 
 * 
 */
public interface IDataHandler
{

   /**
    * Returns the connection from the database connection pool.
    * 
    * @return The established database connection.
    * @throws DataHandlerException If the connection can not be established.
    */
   Connection getConnection() throws DataHandlerException;

   /**
    * The method releases the database connection.
    * 
    * @param conn The connection to release; may be <code>null</code>.
    */
   void releaseConnection(Connection conn);

   /**
    * Disposes the DataHandler and releases all
    * data-related resources.
    */
   void dispose();

}
