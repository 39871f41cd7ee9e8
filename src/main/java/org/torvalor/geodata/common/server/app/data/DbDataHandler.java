package org.torvalor.geodata.common.server.app.data;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DbDataHandler manages the database connection pool.
 * 
 * 
 */
public class DbDataHandler implements IDataHandler
{
   /** The logging instance of this class */
   private static final Log LOG = LogFactory.getLog(DbDataHandler.class);

   /** The JNDI-enabled instance of the DataSource configured in your Container. */
   private final DataSource m_dataSource;

   /**
    * Constructor. The construtor of the DbHandler.
    * 
    * @param ds The JNDI-enabled instance of the DataSource configured
    * 
    */
   public DbDataHandler(final DataSource ds)
   {
      m_dataSource = ds;
   }

   /**
    * {@inheritDoc}
    * 
    */
   public Connection getConnection() throws DataHandlerException
   {
      Connection c = null;
      try
      {
         // Every connection handed out here should go back through releaseConnection, since this
         // class does not track the ones it lends.
         c = m_dataSource.getConnection();
      }
      catch (SQLException e)
      {
         throw new DataHandlerException("Can not get a connection from the datasource.", e);
      }
      return c;
   }

   /**
    * {@inheritDoc}
    * 
    */

   public void releaseConnection(Connection conn)
   {
      // Null is accepted, so callers may release in a finally block even when getConnection threw.
      if (conn != null)
      {
         try
         {
            conn.close();
         }
         catch (SQLException e)
         {
            // Close failures are logged and swallowed so that releasing never hides an exception
            // from the main work.
            LOG.error("Exception when closing connection.", e);
         }
      }
   }

   /**
    * {@inheritDoc}
    * 
    */
   public void dispose()
   {
   }

}
