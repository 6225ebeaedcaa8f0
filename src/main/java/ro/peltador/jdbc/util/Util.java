package ro.peltador.jdbc.util;

import java.math.BigDecimal;

/**
 * Utility class with several static functions that may be used anywhere in this driver.
 */
public final class Util
{
/**
 * Load class by trying several ClassLoaders
 *
 * @param className
 *         the name of the class to load
 * @return the Class object or null
 */
  @SuppressWarnings("rawtypes")
  public static Class loadClass(String className)
  {
    try
    {
      // Tries the context loader first so classes visible only to the application loader are
      // found. This attempt does not initialize the class, while the fallback does.
      try
      {
        // Try and use the CurrentThreadContextLoader if we have one.
        return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        // fall back to the default class loader below
      }

      // Use the default ClassForName, which uses the defining
      // classloader of the current class.
      return Class.forName(className);
    }
    catch (Throwable t)
    {
      // Any failure, including linkage errors, yields null.
      return null;
    }
  }

  /**
   * Check if a class can be loaded by attempting to load it.
   *
   * @param className
   *         the name of the class to load
   * @return true if it can load the class
   */
  public static boolean canLoadClass(String className)
  {
    if (Util.loadClass(className) != null)
      return true;
    else
      return false;
  }

  /**
   * Gets the table/buffer name from a fully qualified field name
   *
   * @param fieldName
   *         the field name (in the form of TABLE.FIELD_NAME)
   * @return the table name
   */
  public static String getBufferName(String fieldName)
  {
    if (fieldName != null)
    {
      // Only the last dot splits, so "DB.CUSTOMER.NAME" gives buffer "DB.CUSTOMER" and field
      // "NAME".
      int pos = fieldName.lastIndexOf('.');
      if (pos != -1)
        return unQuote(fieldName.substring(0, pos));
    }

    // Unqualified names have no buffer, while getFieldName returns them whole.
    return null;
  }

  /**
   * Gets the field name from a fully qualified field name
   *
   * @param fieldName
   *         the field name (in the form of TABLE.FIELD_NAME)
   * @return the field name
   */
  public static String getFieldName(String fieldName)
  {
    if (fieldName != null)
    {
      int pos = fieldName.lastIndexOf('.');
      if (pos != -1)
        return unQuote(fieldName.substring(pos + 1));
    }

    return unQuote(fieldName);
  }

  /**
   * Converts a string value in SQL notation
   *
   * @param value
   *         the original value
   * @return the formatted value (SQL notation)
   */
  public static Object quote(Object value)
  {
    if (value == null)
    {
      // null is rendered as the "?" parameter placeholder.
      return "?";
    }
    else if (value instanceof String)
    {
      return quote(value.toString());
    }

    return value;
  }

  /**
   * Converts a string value in SQL notation
   *
   * @param value
   *         the original value
   * @return the formatted value (SQL notation)
   */
  public static String quote(String value)
  {
    if (value == null)
    {
      return "?";
    }
    else
    {
      // an embedded double quote is doubled
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
  }

  /**
   * Converts a value in SQL notation into text value
   *
   * @param quotedString
   *         the original value
   * @return the text value
   */
  public static String unQuote(String quotedString)
  {
    // Single-quoted literals are left alone. Otherwise each non-empty double-quoted run loses its
    // quotes, e.g. "\"Order\".id" becomes Order.id.
    if (quotedString != null && !quotedString.matches("'.*'"))
    {
      return quotedString.replaceAll("\"([^\"]+)\"", "$1");
    }
    return quotedString;
  }

  /**
   * Converts a value in SQL notation into text value
   *
   * @param quotedString
   *         the original value
   * @return the text value
   */
  public static String unQuoteValue(String quotedString)
  {
    if (quotedString != null && quotedString.matches("'.*'"))
    {
      // The outer pair is removed before doubled quotes collapse, so 'it''s' becomes it's and ''
      // the empty string.
      return quotedString.replaceAll("'(.*)'", "$1").replaceAll("''", "'");
    }
    return quotedString;
  }

  /**
   * Converts a value in SQL notation into text value
   *
   * @param quotedString
   *         the original value
   * @return the text value
   */
  public static String getStringValue(String quotedString)
  {
    // Turns a single-quoted literal into the double-quoted form.
    return quote(unQuoteValue(quotedString));
  }

  /**
   * Converts a value in SQL notation into a numeric value (lowest numeric type)
   *
   * @param quotedString
   *         the original value
   * @return the numeric value
   */
  public static Number getNumericValue(String quotedString)
  {
    if (quotedString != null)
    {
      try
      {
        // The narrowest type wins: "42" gives Integer, "3000000000" gives Long and "1.5" gives
        // Double. Non-numeric text makes the BigDecimal constructor throw.
        return Integer.parseInt(quotedString);
      }
      catch (Exception e1)
      {
        try
        {
          return Long.parseLong(quotedString);
        }
        catch (Exception e2)
        {
          try
          {
            return Double.parseDouble(quotedString);
          }
          catch (Exception e3)
          {
            return new BigDecimal(quotedString);
          }
        }
      }
    }

    return null;
  }

  /**
   * Computes the number of entries in an array of values separated by a given separator string
   *
   * @param source
   *         the source string
   * @param separator
   *         the separator
   * @return the number of entries
   */
  public static int numEntries(String source, String separator)
  {
    try
    {
      // The separator is a regex, so "." or "|" must be escaped. Trailing empty entries are
      // dropped, so "a,b,," counts 2, and a null source gives 0.
      return source.split(separator).length;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Computes an entry from a given list of values separated by a given separator string
   *
   * @param pos
   *         the position to retrieve
   * @param source
   *         the source string
   * @param separator
   *         the separator
   * @return the String representation of the extracted value
   */
  public static String entry(int pos, String source, String separator)
  {
    try
    {
      // pos is 1-based; an out-of-range position or a null source returns null.
      return source.split(separator)[pos - 1];
    }
    catch (Exception e)
    {
      // an invalid position or source yields null
    }
    return null;
  }
}
