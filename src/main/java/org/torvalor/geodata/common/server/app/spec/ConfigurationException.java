package org.torvalor.geodata.common.server.app.spec;

/**
 * A ConfigurationException is thrown in case the configuration
 * of a feature failed.
 * 
 * 
 */
public class ConfigurationException extends RuntimeException
{

   /**
    * The serial version uid.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Default constructor.
    */
   public ConfigurationException()
   {
      super();
   }

   /**
    * Constructor.
    * 
    * @param inMessage The error description message.
    * @param inCause The cause.
    */
   public ConfigurationException(final String inMessage, final Throwable inCause)
   {
      // Unchecked, so a failed configuration in contextInitialized propagates to the container
      // without a throws clause.
      super(inMessage, inCause);
   }

   /**
    * Constructor.
    * 
    * @param inMessage The error description message.
    */
   public ConfigurationException(final String inMessage)
   {
      super(inMessage);
   }

   /**
    * Constructor.
    * 
    * @param inCause The cause.
    */
   public ConfigurationException(final Throwable inCause)
   {
      // The message defaults to the cause's toString, as in RuntimeException.
      super(inCause);
   }

}
