package ro.peltador.jdbc.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Maps Java values and ABL type names to java.sql.Types codes, and writes values in the byte form
 * that Parameter.getValue reads.
 */
public class DataType
{
  private DataType()
  {
  }

  /**
   * The java.sql.Types code of a Java value; Types.NULL for null and Types.OTHER when none fits.
   */
  public static int getJdbcType(Object value)
  {
    if (value == null)
      return Types.NULL;
    if (value instanceof String)
      return Types.VARCHAR;
    if (value instanceof Integer)
      return Types.INTEGER;
    if (value instanceof Long)
      return Types.BIGINT;
    if (value instanceof Short)
      return Types.SMALLINT;
    if (value instanceof Byte)
      return Types.TINYINT;
    if (value instanceof BigDecimal)
      return Types.DECIMAL;
    if (value instanceof Double)
      return Types.DOUBLE;
    if (value instanceof Float)
      return Types.REAL;
    if (value instanceof Boolean)
      return Types.BOOLEAN;
    // Time and Timestamp are java.util.Date too, so they are tested first.
    if (value instanceof Timestamp)
      return Types.TIMESTAMP;
    if (value instanceof Time)
      return Types.TIME;
    if (value instanceof java.util.Date)
      return Types.DATE;
    if (value instanceof byte[])
      return Types.VARBINARY;
    if (value instanceof Blob)
      return Types.BLOB;
    if (value instanceof NClob)
      return Types.NCLOB;
    if (value instanceof Clob)
      return Types.CLOB;
    if (value instanceof Array)
      return Types.ARRAY;
    return Types.OTHER;
  }

  /**
   * The bytes of a value as Parameter.getValue decodes them for its type: UTF-8 text, big-endian
   * numbers, one byte for a boolean, a double for a decimal, dates by DateTime.dateToByte and a
   * time as a long of milliseconds.
   */
  public static byte[] getBytes(Object value)
  {
    if (value == null)
      return null;
    if (value instanceof byte[])
      return (byte[]) value;
    if (value instanceof Integer)
      return ByteBuffer.allocate(4).putInt((Integer) value).array();
    if (value instanceof Long)
      return ByteBuffer.allocate(8).putLong((Long) value).array();
    if (value instanceof Short)
      return ByteBuffer.allocate(2).putShort((Short) value).array();
    if (value instanceof Byte)
      return new byte[] { (Byte) value };
    if (value instanceof Float)
      return ByteBuffer.allocate(4).putFloat((Float) value).array();
    if (value instanceof Number)
      return ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array();
    if (value instanceof Boolean)
      return new byte[] { (byte) ((Boolean) value ? 1 : 0) };
    if (value instanceof Time)
      return ByteBuffer.allocate(8).putLong(((Time) value).getTime()).array();
    if (value instanceof java.util.Date)
      return DateTime.dateToByte((java.util.Date) value);
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The java.sql.Types code of an ABL type name, in any case; unknown names are character.
   */
  public static int ablToJdbcType(String ablType)
  {
    switch (ablType == null ? "" : ablType.toUpperCase())
    {
      case "LONGCHAR":
        return Types.LONGVARCHAR;
      case "INTEGER":
      case "RECID":
        return Types.INTEGER;
      case "INT64":
        return Types.BIGINT;
      case "DECIMAL":
        return Types.DECIMAL;
      case "LOGICAL":
        return Types.BOOLEAN;
      case "DATE":
        return Types.DATE;
      case "DATETIME":
      case "DATETIME-TZ":
        return Types.TIMESTAMP;
      case "RAW":
        return Types.VARBINARY;
      case "ROWID":
        return Types.ROWID;
      case "BLOB":
        return Types.BLOB;
      case "CLOB":
        return Types.CLOB;
      default:
        return Types.VARCHAR;
    }
  }

  /**
   * The name of a java.sql.Types code, e.g. INTEGER; OTHER for an unknown code.
   */
  public static String getJdbcTypeName(int jdbcType)
  {
    try
    {
      return JDBCType.valueOf(jdbcType).getName();
    }
    catch (IllegalArgumentException e)
    {
      return JDBCType.OTHER.getName();
    }
  }
}
