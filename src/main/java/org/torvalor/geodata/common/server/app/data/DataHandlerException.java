package org.torvalor.geodata.common.server.app.data;

/**
 * A DataHandlerException is thrown when the {@link IDataHandler} can not
 * provide its data resources, e.g. a database connection.
 */
public class DataHandlerException extends Exception
{

   /**
    * The serial version uid.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructor.
    * 
    * @param inMessage The error description message.
    */
   public DataHandlerException(final String inMessage)
   {
      // For failures with no underlying exception to chain.
      super(inMessage);
   }

   /**
    * Constructor.
    * 
    * @param inMessage The error description message.
    * @param inCause The cause.
    */
   public DataHandlerException(final String inMessage, final Throwable inCause)
   {
      // The cause keeps the original failure, e.g. the SQLException from the data source.
      super(inMessage, inCause);
   }

}
