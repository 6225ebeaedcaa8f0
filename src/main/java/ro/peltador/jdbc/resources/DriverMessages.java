package ro.peltador.jdbc.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to load translated messages; a key the bundle lacks is returned as it is
 *
 */
public class DriverMessages
{
/**
 * Prevent use as an object
 */

  private DriverMessages()
  {
  }

  // name of the resource bundle

  private static final String DEFAULT_RESOURCE = "ro.peltador.jdbc.resources.DriverMessages";

  // cached reference to the resource

  private static ResourceBundle defaultResource;

/**
 * fetch the message resource
 *
 * @return resource bundle
 */

  private static ResourceBundle loadResourceBundle()
  {
    // Loaded on first use and cached for the life of the class, so the default locale at that
    // first call is the one kept.
    if (defaultResource == null)
    {
      defaultResource = ResourceBundle.getBundle(DEFAULT_RESOURCE);
    }
    return defaultResource;
  }

/**
 * Format a message according to the prevailing Locale
 *
 * @param key
 *         message key
 * @return message entry
 */

  public static String get(String key)
  {
    return get(key, null);
  }

/**
 * Format a message according to the prevailing Locale
 *
 * @param key
 *         message key
 * @return message entry
 */

  public static String get(String key, Object value)
  {
    // special treatment to avoid passing null into {value}
    if (value == null || value.getClass().isArray())
    {
      // An array is used as the whole argument list, so each element fills its own placeholder. A
      // null value means no formatting at all.
      return get(key, (Object[]) value);
    }
    else
    {
      Object[] args =
      {
        value
      };
      return get(key, args);
    }
  }

/**
 * Format a message according to the prevailing Locale
 *
 * @param key
 *         message key
 * @return message entry
 */

  public static String get(String key, Object value, Object value2)
  {
    // Both values are always passed, even when null; MessageFormat prints a null argument as
    // "null".
    Object[] args =
    {
      value, value2
    };
    return get(key, args);
  }

  private static String get(String key, Object[] arguments)
  {
    try
    {
      ResourceBundle bundle = loadResourceBundle();
      String formatString = bundle.getString(key);
      // With no arguments the pattern is returned as stored, so MessageFormat quoting is not
      // applied and "''" stays as two quotes.
      if (arguments != null && arguments.length != 0)
      {
        MessageFormat formatter = new MessageFormat(formatString);
        return formatter.format(arguments);
      }
      else
      {
        return formatString;
      }
    }
    catch (MissingResourceException mre)
    {
      // A missing key is returned as it is, so callers can tell an undefined key.
      return key;
    }
  }
}
