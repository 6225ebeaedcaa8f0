package ro.peltador.jdbc.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Helpers that convert between Date values and ISO, ABL and byte forms.
 */
public class DateTime
{
  /**
   * Kept per thread because GregorianCalendar is not thread-safe. It is reused; dateFromByte
   * clears it first, since it sets only some fields.
   */
  private static final ThreadLocal<GregorianCalendar> calendar = new ThreadLocal<GregorianCalendar>()
  {
    @Override
    protected GregorianCalendar initialValue()
    {
      return new GregorianCalendar();
    }
  };

  /**
   * Kept per thread because SimpleDateFormat is not thread-safe. Each method applies its own
   * pattern before use.
   */
  private static final ThreadLocal<SimpleDateFormat> dateformat = new ThreadLocal<SimpleDateFormat>()
  {
    @Override
    protected SimpleDateFormat initialValue()
    {
      return new SimpleDateFormat();
    }
  };

  /**
   * Converts a curent date to another time zone
   *
   * @param value
   *         Date value to convert
   * @param target
   *         The target time zone
   * @return the converted time in milliseconds
   */
  public static long timeFromZone(java.util.Date value, Calendar target)
  {
    // keep the target's time to return it to its original state later on
    Date tmp = target.getTime();
    try
    {
      GregorianCalendar cal = calendar.get();
      // The caller's calendar is borrowed here and restored in finally. Its local fields are
      // copied into the default-zone calendar, giving the instant with the same wall-clock reading
      // in the default zone.
      target.setTime(value);
      if (value instanceof Timestamp)
      {
        // Timestamp keeps sub-second precision in nanos; for example, 123456789 nanos becomes 123
        // ms.
        target.set(Calendar.MILLISECOND, ((Timestamp) value).getNanos() / 1000000);
      }
      cal.set(Calendar.HOUR_OF_DAY, target.get(Calendar.HOUR_OF_DAY));
      cal.set(Calendar.MINUTE, target.get(Calendar.MINUTE));
      cal.set(Calendar.SECOND, target.get(Calendar.SECOND));
      cal.set(Calendar.MILLISECOND, target.get(Calendar.MILLISECOND));
      cal.set(Calendar.YEAR, target.get(Calendar.YEAR));
      cal.set(Calendar.MONTH, target.get(Calendar.MONTH));
      cal.set(Calendar.DATE, target.get(Calendar.DATE));
      return cal.getTimeInMillis();
    }
    catch (Exception e)
    {
      // -1 signals failure, but it is also the instant one millisecond before the epoch.
      return -1;
    }
    finally
    {
      target.setTime(tmp);
    }
  }

  /**
   * Converts a given date with zero timezone to a different time zone
   *
   * @param value
   *         Date value to convert
   * @param target
   *         The target time zone
   * @return the converted time in milliseconds
   */
  public static long timeToZone(java.util.Date value, Calendar target)
  {
    // keep the target's time to return it to its original state later on
    Date tmp = target.getTime();
    try
    {
      GregorianCalendar cal = calendar.get();
      // This is the reverse of timeFromZone: fields are read in the default zone and written into
      // the target's zone.
      cal.setTime(value);
      if (value instanceof Timestamp)
      {
        cal.set(Calendar.MILLISECOND, ((Timestamp) value).getNanos() / 1000000);
      }
      target.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
      target.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
      target.set(Calendar.SECOND, cal.get(Calendar.SECOND));
      target.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
      target.set(Calendar.YEAR, cal.get(Calendar.YEAR));
      target.set(Calendar.MONTH, cal.get(Calendar.MONTH));
      target.set(Calendar.DATE, cal.get(Calendar.DATE));
      return target.getTime().getTime();
    }
    catch (Exception e)
    {
      return -1;
    }
    finally
    {
      target.setTime(tmp);
    }
  }

  /**
   * Translate a Date value to ISO format
   *
   * @param value
   *         the value to translate
   * @return text value formatted in ISO format
   */
  public static String dateToISO(java.util.Date value)
  {
    SimpleDateFormat df = dateformat.get();
    df.applyPattern("yyyy-MM-dd");
    if (value instanceof Time)
    {
      df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }
    if (value instanceof Timestamp)
    {
      df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      String isoDate = df.format(value);
      // With three-digit milliseconds the offset starts at index 23, so ".123+0200" becomes
      // ".123+02:00".
      return isoDate.substring(0, 26) + ":" + isoDate.substring(26, 28);
    }
    else
    {
      return df.format(value);
    }
  }

  /**
   * Translate an ISO date into a date object
   *
   * @param value
   *         the ISO value
   * @return translated Date value
   */
  public static java.sql.Date dateFromISO(String value)
  {
    SimpleDateFormat df = dateformat.get();
    try
    {
      df.applyPattern("yyyy-MM-dd");
      return new java.sql.Date(df.parse(value).getTime());
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  /**
   * Translate an ISO timestamp into a timestamp object
   *
   * @param value
   *         the ISO value
   * @return translated Timestamp value
   */
  public static Timestamp timestampFromISO(String value)
  {
    if (value == null)
      return null;
    value = value.toUpperCase();
    // Accepts the JDBC escape {ts '...'} in any case, keeping only the text between the first pair
    // of quotes.
    if (value.matches("\\{TS '.*'\\}"))
      value = value.split("'", 3)[1];
    // Lets a space separator parse the same as 'T'.
    value = value.replaceAll(" ", "T");
    SimpleDateFormat df = dateformat.get();
    // "yyyy-MM-ddTHH:mm:ss" is exactly 19 characters, so anything longer carries a fraction.
    if (value.length() > 19)
    {
      df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
      // Pads the fraction and cuts it to three digits, e.g. ".5" becomes ".500" and ".123456789"
      // ".123", because SSS is read as a millisecond count.
      value = value.replaceAll("(\\.[0-9]+)", "$1" + "00").replaceAll("(.*)(\\.[0-9]{3})[0-9]*", "$1$2");
    }
    else
    {
      df.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
    }
    try
    {
      return new Timestamp(df.parse(value).getTime());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Translate an ISO time into a time object
   *
   * @param value
   *         the ISO value
   * @return translated Time value
   */
  public static Time timeFromISO(String value)
  {
    if (value == null)
      return null;
    SimpleDateFormat df = dateformat.get();
    // More than eight characters ("HH:mm:ss") means a fraction follows.
    df.applyPattern(value.length() > 8 ? "HH:mm:ss.SSS" : "HH:mm:ss");
    try
    {
      return new Time(df.parse(value).getTime());
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  /**
   * Translate a Date value into ABL specific format
   *
   * @param value
   *         the value to translate
   * @return text value formatted in ABL
   */
  public static String dateToABL(java.util.Date value)
  {
    SimpleDateFormat df = dateformat.get();
    df.applyPattern("yyyy-MM-dd");
    if (value instanceof Time)
    {
      df.applyPattern("HH:mm:ss.SSS");
    }
    if (value instanceof Timestamp)
    {
      df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
      // Wraps the value in the JDBC escape {ts '...'}, the form timestampFromISO accepts.
      return "{ts '" + df.format(value) + "'}";
    }
    else
    {
      return df.format(value);
    }
  }

  /**
   * Translate a Date value into ABL specific format
   *
   * @param value
   *         the value to translate
   * @return text value formatted in ABL
   */
  public static String dateToABL(java.sql.Date value)
  {
    SimpleDateFormat df = dateformat.get();
    // Overloads are chosen by static type, so a java.sql.Date held in a java.util.Date variable
    // goes to the method above.
    df.applyPattern("MM/dd/yyyy");
    return df.format(value);
  }

  /**
   * Translate a Date value into a byte array
   *
   * @param value
   *         the Date value
   * @return byte array
   */
  public static byte[] dateToByte(java.util.Date value)
  {
    ByteBuffer bb = null;
    GregorianCalendar cal = calendar.get();
    cal.setTime(value);
    if (value instanceof Timestamp)
    {
      // year, month, day plus milliseconds of the day
      bb = ByteBuffer.allocate(20);
    }
    else
    {
      // year, month, day
      bb = ByteBuffer.allocate(12);
    }
    // Layout: big-endian ints for year, month (1-based) and day. Timestamps then add a long of
    // milliseconds since midnight.
    bb.order(ByteOrder.BIG_ENDIAN)
      .putInt(cal.get(Calendar.YEAR))
      .putInt(cal.get(Calendar.MONTH) + 1)
      .putInt(cal.get(Calendar.DATE));
    if (value instanceof Timestamp)
    {
      // For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004. The maximum, 86399999,
      // fits in an int.
      long mseconds = (((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND))
          * 1000) + cal.get(Calendar.MILLISECOND);
      bb.putLong(mseconds);
    }
    return bb.array();
  }

  /**
   * Translate a byte array into a Date value
   *
   * @param value
   *         the byte array value
   * @return Date value
   */
  public static java.util.Date dateFromByte(byte[] value)
  {
    GregorianCalendar cal = calendar.get();
    cal.clear();
    // wrap defaults to big-endian, matching dateToByte.
    ByteBuffer bb = ByteBuffer.wrap(value);
    cal.set(Calendar.YEAR, bb.getInt());
    // the month is stored 1-based, Calendar.MONTH is 0-based
    cal.set(Calendar.MONTH, bb.getInt() - 1);
    cal.set(Calendar.DATE, bb.getInt());
    // Any bytes after the first twelve make the result a Timestamp; otherwise it is a
    // java.sql.Date.
    if (bb.hasRemaining())
    {
      cal.set(Calendar.MILLISECOND, (int) bb.getLong());
      return new Timestamp(cal.getTimeInMillis());
    }
    else
    {
      return new java.sql.Date(cal.getTimeInMillis());
    }
  }
}
