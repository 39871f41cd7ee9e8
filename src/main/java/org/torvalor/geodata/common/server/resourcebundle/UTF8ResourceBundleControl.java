/*
 * Loads resource bundles only from properties files, decoded as UTF-8 rather than ISO-8859-1.
 * There is no fallback to the default locale, so a missing localized file leads only to its parent
 * or base bundle.
 */
package org.torvalor.geodata.common.server.resourcebundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A <code>ResourceBundle.Control</code> for "java.properties" files read as UTF-8,
 * without any fallback {@link Locale}.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control
{
   private static final String ENCODING_UTF8 = "UTF-8";

   @Override
   public List<String> getFormats(final String inBaseName)
   {
      return FORMAT_PROPERTIES;
   }

   @Override
   public Locale getFallbackLocale(final String inBaseName, final Locale inLocale)
   {
      return null;
   }

   @Override
   public ResourceBundle newBundle(final String inBaseName, final Locale inLocale, final String inFormat,
      final ClassLoader inLoader, final boolean inReload) throws IllegalAccessException, InstantiationException,
      IOException
   {
      // For base name "messages" and locale de_CH this yields "messages_de_CH.properties".
      // Returning null when that file is absent lets the lookup move on to the next candidate.
      String resourceName = toResourceName(toBundleName(inBaseName, inLocale), "properties");
      URL url = inLoader.getResource(resourceName);
      if (url == null)
      {
         return null;
      }

      URLConnection connection = url.openConnection();
      if (inReload)
      {
         // A reload bypasses URL caching so an edited file is read fresh.
         connection.setUseCaches(false);
      }

      InputStream is = connection.getInputStream();
      try
      {
         return new PropertyResourceBundle(new InputStreamReader(is, ENCODING_UTF8));
      }
      finally
      {
         is.close();
      }
   }
}
