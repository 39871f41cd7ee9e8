/*
 * Starts and stops the application's shared services along with the servlet context. The data
 * provider and OWASP security are set up first; then an endpoint cache is filled from the
 * database, handed to an endpoint validator, and both are published as context attributes. A
 * checked failure while filling the cache or initializing the validator becomes a
 * ConfigurationException, which aborts startup. Shutdown runs in reverse order and removes each
 * attribute before disposing of its object.
 */
package org.torvalor.geodata.common.server.app.impl;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.torvalor.geodata.common.server.app.data.DataHandlerUtil;
import org.torvalor.geodata.common.server.app.spec.AbstractConfigContextListener;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.DbEndpointCache;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointCacheException;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointProxyUtil;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointValidator;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.EndpointValidatorException;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.IEndpointCache;
import org.torvalor.geodata.common.server.servlet.filter.proxy.endpoint.IEndpointValidator;

/**
 * The context listener of the application: sets up the data handler, the OWASP security features
 * and the endpoint cache and validator.
 */
public class StandardConfigContextListener extends AbstractConfigContextListener
{
   /**
    * This is a context parameter. "true" makes the endpoint validator refuse internal ip addresses.
    */
   public static final String CONTEXT_PARAM_ENDPOINT_VERIFY_NOT_INTERNAL_IP = "application.config.endpoint.verify.not.internal.ip";

   /**
    * This is a context parameter. Optional; endpoints matching this expression are refused.
    */
   public static final String CONTEXT_PARAM_ENDPOINT_EXCLUDE_REGEXP = "application.config.endpoint.exclude.regexp";

   @Override
   public void contextInitialized(final ServletContextEvent inEvent)
   {
      ServletContext ctx = inEvent.getServletContext();
      initDataProvider(ctx);
      initOWASPSecurity(ctx);

      // The cache reads its hosts through the data handler found in the context, so the data
      // provider has to be initialized before this line.
      IEndpointCache cache = new DbEndpointCache(DataHandlerUtil.getDataHandler(ctx));
      EndpointValidator validator = new EndpointValidator();
      try
      {
         cache.populate();
         // The validator is given the cache, so the cache is populated first. The flag is true
         // only for the text "true" in any letter case, so a missing parameter yields false. The
         // exclude expression may be null.
         validator.initialize(cache,
            "true".equalsIgnoreCase(ctx.getInitParameter(CONTEXT_PARAM_ENDPOINT_VERIFY_NOT_INTERNAL_IP)),
            ctx.getInitParameter(CONTEXT_PARAM_ENDPOINT_EXCLUDE_REGEXP));
      }
      catch (EndpointCacheException e)
      {
         throw new ConfigurationException("Unable to populate the endpoint cache.", e);
      }
      catch (EndpointValidatorException e)
      {
         throw new ConfigurationException("Unable to initialize the endpoint validator.", e);
      }

      // Attributes are stored only after both steps succeed, so a failed start publishes neither
      // object.
      ctx.setAttribute(EndpointProxyUtil.ENDPOINT_CACHE_CONTEXT_KEY, cache);
      ctx.setAttribute(EndpointProxyUtil.ENDPOINT_VALIDATOR_CONTEXT_KEY, validator);
      LOG.info("Endpoint cache and validator stored in servlet context");
   }

   @Override
   public void contextDestroyed(final ServletContextEvent inEvent)
   {
      ServletContext ctx = inEvent.getServletContext();

      // The validator goes first because it was built on the cache. The null checks cover a start
      // that failed before the attributes were set.
      IEndpointValidator validator = EndpointProxyUtil.getEndpointValidator(ctx);
      ctx.removeAttribute(EndpointProxyUtil.ENDPOINT_VALIDATOR_CONTEXT_KEY);
      if (validator != null)
      {
         validator.dispose();
      }

      IEndpointCache cache = EndpointProxyUtil.getEndpointCache(ctx);
      ctx.removeAttribute(EndpointProxyUtil.ENDPOINT_CACHE_CONTEXT_KEY);
      if (cache != null)
      {
         cache.dispose();
      }

      disposeOWASPSecurity(ctx);
      disposeDataProvider(ctx);
   }
}
