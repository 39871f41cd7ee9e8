package org.torvalor.geodata.common.server.resourcebundle;

import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

/**
 * This static class provides provides access to instances of
 * the {@link Control}. At the moment, all controls are instances
 * of the UTF8ResourceBundleContol (which extends the original java implementation).
 * 
 * 
 */
public class ResourceBundleControl
{

   /** The static instance of the single instance of the UTF-8 control. */
   private static final UTF8ResourceBundleControl UTF8_CONTROL_INSTANCE = new UTF8ResourceBundleControl();

   /**
    * Returns the <code>ResourceBundle.Control</code> instance for the
    * "java.properties" format without any fallback {@link java.util.Locale}.
    * <p>
    * The usage is the same as of the following snippet:
    * 
    * <pre>
    * private void example() {
    * 	ResourceBundle rb = ResourceBundle.getBundle(&quot;Messages&quot;, new UTF8ResourceBundleControl());
    * 	Object value = rb.getObject(&quot;utf8-message&quot;);
    *    System.out.println(value);
    * }
    * </pre>
    * 
    * @see ResourceBundle#getBundle(String, ResourceBundle.Control)
    * @return a <code>ResourceBundle.Control</code> supporting the
    *         "java.properties" format and <code>Locale.ROOT</code>
    */
   public static Control getUTF8Control()
   {
      // One shared instance is returned on every call, so it must not hold per-call state.
      return UTF8_CONTROL_INSTANCE;
   }

   /**
    * Returns the default resource bundle control
    * 
    * @see ResourceBundle#getBundle(String)
    * @return The default control. 
    */
   public static Control getDefaultControl()
   {
      // This is the JDK's standard control for class and properties formats, shared by the
      // platform.
      return Control.getControl(Control.FORMAT_DEFAULT);
   }
}
