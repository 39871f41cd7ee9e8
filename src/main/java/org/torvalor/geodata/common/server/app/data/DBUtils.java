package org.torvalor.geodata.common.server.app.data;

/**
 * Database helper methods.
 */
public class DBUtils
{

   /**
    * The method builds a WHERE clause with OR operators.
    * 
    * @param column Name of the colum variable
    * @param numValues Number of question marks (e.g. for prepared statements) to create.
    * @return A string e.g. for two parameters:  columnvar = ? OR columnvar = ? 
    */
   public static String createOr(final String column, final int numValues)
   {
      StringBuffer sb = new StringBuffer();
      // Zero or a negative count leaves the loop unrun and returns an empty string, which is not a
      // valid condition on its own. For 3 the result is "c = ? OR c = ? OR c = ?".
      for (int i = 0; i < numValues; i++)
      {
         sb.append(column).append(" = ?");

         // The separator goes between terms only, so no trailing " OR " is left.
         if (i < numValues-1)
         {
            sb.append(" OR ");
         }
      }

      return sb.toString();
   }

}
