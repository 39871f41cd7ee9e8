package org.torvalor.geodata.common.server.app.spec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.app.data.DataHandlerUtil;
import org.torvalor.geodata.common.server.app.data.DbDataHandler;
import org.torvalor.geodata.common.server.app.data.IDataHandler;
import org.torvalor.geodata.common.server.security.owasp.ESAPIConfigurator;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.CSRFUtil;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.ICSRFManager;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.EncoderUtil;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.IEncoder;
import org.torvalor.geodata.common.server.upload.spec.IUploadManager;
import org.torvalor.geodata.common.server.upload.spec.UploadUtil;

/**
 * The AbstractConfigContextListener provides the core
 * functionality for context listeners like initialized configurations, pool providers, etc.
 * 
 * 
 */
public abstract class AbstractConfigContextListener implements ServletContextListener
{

   /**
    * This is a context parameter. The value represents the jndi name of the datasource to be used in this web
    * application.
    */
   public static final String CONTEXT_PARAM_APP_CONFIG_DB_JNDI = "application.config.db.jndi";

   /**
    * This is a context parameter. The value represents the filepath of a security owasp configuration file.
    */
   public static final String CONTEXT_PARAM_APP_CONFIG_OWASP_CONFIG = "application.config.owasp.security.configuration";

   /**
    * The Log instance of this class.
    */
   protected final Log LOG = LogFactory.getLog(getClass());

   /**
    * Stops the context.
    * 
    * 
    */
   public abstract void contextDestroyed(ServletContextEvent inEvent);

   /**
    * Starts the context. This method is called on application startup
    * and will load the required Data Sources and provide the attach--ments to the ServletContext 
    * 
    */
   public abstract void contextInitialized(ServletContextEvent inEvent);

   /**
    * Creates and initializes the ConnectionPool based on the configured DataSource. This DataSource will be stored in the ServletContext with the attachment
    * 
    * @param inCtx The ServletContext into which the pool instance is stored.
    * @throws ConfigurationException If the pool can not be initialized.
    */
   protected void initDataProvider(final ServletContext inCtx) throws ConfigurationException
   {
      // get the jndi name from web.xml
      String jndiName = inCtx.getInitParameter(CONTEXT_PARAM_APP_CONFIG_DB_JNDI);

      // A value starting with "@" is treated as invalid, so a placeholder left unreplaced in
      // web.xml fails here and not at lookup.
      if (isInvalidParamValue(jndiName))
      {
         String errorMsg = "No jndi name configured in web.xml (param name: " + CONTEXT_PARAM_APP_CONFIG_DB_JNDI + ")";
         throw new ConfigurationException(errorMsg);
      }

      try
      {
         // to get the java-dir...
         Context initCtx = new InitialContext();
         // The name from web.xml is resolved relative to java:comp/env, so it must not carry that
         // prefix itself.
         Context envCtx = (Context) initCtx.lookup("java:comp/env");
         // A name bound to something other than a DataSource fails with ClassCastException, which
         // the NamingException handler does not catch.
         DataSource ds = (DataSource) envCtx.lookup(jndiName);

         // store data handler in servlet context
         DbDataHandler dataHandler = new DbDataHandler(ds);
         // The handler is stored only after both lookups succeed, so a failed lookup leaves no
         // half-set attribute behind.
         inCtx.setAttribute(DataHandlerUtil.DATAHANDLER_CONTEXT_KEY, dataHandler);
         LOG.info("Successfully stored DbDataHandler in servlet context");
      }
      catch (NamingException e)
      {
         throw new ConfigurationException("Error creating a DataHandler", e);
      }

   }
   
   /**
    * Returns an input stream to the configuration file for the OWASP ESAPI
    * configuration.
    * 
    * @param inCtx The ServletContext
    * @return An input stream.
    * @throws ConfigurationException If the configuration file can not be found.
    */
   protected InputStream getESAPIConfigurationInputStream(final ServletContext inCtx) throws ConfigurationException
   {
      String filePath = inCtx.getInitParameter(CONTEXT_PARAM_APP_CONFIG_OWASP_CONFIG);

      // Null, blank and "@"-prefixed paths are all rejected before any file access.
      if (isInvalidParamValue(filePath))
      {
         //Invalid param
         throw new ConfigurationException("Required context-param '" + CONTEXT_PARAM_APP_CONFIG_OWASP_CONFIG + "' was null or empty.");
      }

      // A relative path resolves against the JVM working directory, not the web application root.
      File propFile = new File(filePath);
      FileInputStream is = null;
      // The exists and canRead checks give clearer messages; the FileNotFoundException handler
      // still covers the file vanishing or being locked between check and open.
      try
      {
         //Check if file exists
         if (propFile.exists() == true)
         {
            //Check if it can be read
            if (propFile.canRead() == true)
            {
               is = new FileInputStream(propFile);
            }
            else
            {
               //Not readable
               String msg = "No privileges to read the ESAPI Configuration file. Path: " + filePath;
               LOG.fatal(msg);
               throw new ConfigurationException(msg);
            }
         }
         else
         {
            //Not found
            String msg = "The ESAPI Configuration file does not exist. Path: " + filePath;
            LOG.fatal(msg);
            throw new ConfigurationException(msg);
         }
      }
      catch (FileNotFoundException e)
      {
         String msg = "Unable to find the ESAPI Configuration file. Path: " + filePath;

         LOG.fatal(msg, e);
         throw new ConfigurationException(msg, e);
      }
      catch (SecurityException e)
      {
         String msg = "No privileges to read the ESAPI Configuration file. Path: " + filePath;
         LOG.fatal(msg, e);
         throw new ConfigurationException(msg, e);
      }

      // Null is never returned here, since every failing path throws. The caller owns the stream
      // and must close it.
      return is;
   }

   /**
    * Initializes the instance of owasp security. This method
    * creates instances of existing security features as included
    * in the configuration file and stores the instances into
    * the servlet-context.
    * 
    * @param inCtx The ServletContext.
    * @throws ConfigurationException If the configuration can not be initialized.
    */
   protected void initOWASPSecurity(final ServletContext inCtx) throws ConfigurationException
   {
      InputStream is = getESAPIConfigurationInputStream(inCtx);
      
      // This guard only matters if a subclass overrides the stream method to return null.
      if(is == null)
      {
         throw new ConfigurationException("Input stream for ESAPI Configuration file was null.");
      }
      
      ESAPIConfigurator configurator = new ESAPIConfigurator();
      // The stream is handed to the configurator and is not closed in this method.
      configurator.initialize(is);
      
      //All configurations are initialized, get features
      
      //Encoder
      IEncoder encoder = configurator.getEncoder();
      // Each feature is optional. A missing one is only logged, so its attribute stays unset and
      // its lookup returns null later.
      if(encoder == null)
      {
         LOG.warn("No IEncoder enabled in OWASP configuration.");
      }
      else
      {
         inCtx.setAttribute(EncoderUtil.ENCODER_CTX_KEY, encoder);
         LOG.info("OWASP ESAPI Encoder initialized and added to servlet context.");
      }
      
      //CSRF
      ICSRFManager csrfManager = configurator.getCSRFManager();
      if(csrfManager == null)
      {
         LOG.warn("No ICSRFManager enabled in OWASP configuration.");
      }
      else
      {
         inCtx.setAttribute(CSRFUtil.CSRFMANAGER_CTX_KEY, csrfManager);
         LOG.info("OWASP ESAPI CSRFManager initialized and added to servlet context.");
      }
      
      //Upload
      IUploadManager uploadManager = configurator.getUploadManager();
      if(uploadManager == null)
      {
         LOG.warn("No IUploadManager enabled in OWASP configuration.");
      }
      else
      {
         inCtx.setAttribute(UploadUtil.UPLOADMANAGER_CTX_KEY, uploadManager);
         LOG.info("OWASP ESAPI UploadManager initialized and added to servlet context.");
      }
   }
   
   /**
    * Disposes the database pool instance.
    * 
    * @param inCtx The ServletContext
    */
   protected void disposeDataProvider(final ServletContext inCtx)
   {
      IDataHandler dataHandler = (IDataHandler) inCtx.getAttribute(DataHandlerUtil.DATAHANDLER_CONTEXT_KEY);
      // The attribute is removed before dispose, so lookups made during shutdown see no handler
      // rather than one being torn down.
      inCtx.removeAttribute(DataHandlerUtil.DATAHANDLER_CONTEXT_KEY);

      // close data handler
      if (dataHandler != null)
      {
         // The handler is disposed only when one was stored, so calling this without a prior init
         // is harmless.
         dataHandler.dispose();
      }
      LOG.info("Successfully removed IDataHandler from servlet context");
   }
   
   /**
    * Disposes all owasp-security instances.
    * 
    * @param inCtx The servlet context.
    */
   protected void disposeOWASPSecurity(final ServletContext inCtx)
   {
      //Encoder
      IEncoder encoder = EncoderUtil.getEncoder(inCtx);
      // Each feature follows the same order as the data handler: read, remove from the context,
      // then dispose if present. Features that were never enabled are skipped.
      inCtx.removeAttribute(EncoderUtil.ENCODER_CTX_KEY);
      if (encoder != null)
      {
         encoder.dispose();
         encoder = null;
         LOG.info("Successfully removed OWASP ESAPI Encoder from servlet context");
      }

      //CSRFManager
      ICSRFManager csrfManager = CSRFUtil.getCSRFManager(inCtx);
      inCtx.removeAttribute(CSRFUtil.CSRFMANAGER_CTX_KEY);
      if (csrfManager != null)
      {
         csrfManager.dispose();
         csrfManager = null;
         LOG.info("Successfully removed OWASP ESAPI CSRFManager from servlet context");
      }

      //UploadManager
      IUploadManager uploadManager = UploadUtil.getUploadManager(inCtx);
      inCtx.removeAttribute(UploadUtil.UPLOADMANAGER_CTX_KEY);
      if (uploadManager != null)
      {
         uploadManager.dispose();
         uploadManager = null;
         LOG.info("Successfully removed OWASP ESAPI UploadManager from servlet context");
      }
   }

   /**
    * This method checks and validates an admin parameters on the incoming
    * parameters.
    * 
    * @param inValue
    *           The to be checked value
    * @return <code>true</code>, the param is invalid, <code>false</code>
    *         otherwise.
    */
   protected boolean isInvalidParamValue(final String inValue)
   {
      // Whitespace-only counts as empty because of trim. Only a leading "@" is checked, not one
      // after leading spaces.
      if (inValue == null || inValue.trim().length() <= 0 || inValue.startsWith("@"))
      {
         return true;
      }
      return false;
   }

}
