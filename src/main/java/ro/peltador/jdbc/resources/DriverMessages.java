package ro.peltador.jdbc.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to load translated messages; a key the bundle lacks is returned as it is, so
 * callers can tell an undefined key.
 */
public class DriverMessages
{
  private DriverMessages()
  {
  }

  private static final ResourceBundle defaultResource = ResourceBundle.getBundle("ro.peltador.jdbc.resources.DriverMessages");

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
 * Format a message according to the prevailing Locale; an array value is the argument list
 *
 * @param key
 *         message key
 * @return message entry
 */
  public static String get(String key, Object value)
  {
    Object[] arguments = value == null || value.getClass().isArray() ? (Object[]) value : new Object[] { value };
    try
    {
      String formatString = defaultResource.getString(key);
      return arguments == null || arguments.length == 0 ? formatString : new MessageFormat(formatString).format(arguments);
    }
    catch (MissingResourceException mre)
    {
      return key;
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
    return get(key, new Object[] { value, value2 });
  }
}
