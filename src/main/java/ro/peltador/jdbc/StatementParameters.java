package ro.peltador.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ParameterMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.peltador.jdbc.call.Parameter;
import ro.peltador.jdbc.resources.DriverMessages;
import ro.peltador.jdbc.util.DataType;
import ro.peltador.jdbc.util.DateTime;

/**
 * This class is used to contain all parameters that can be used by a prepared
 * statement. The parameters are indexed from position 1 to n.
 */
public class StatementParameters {

  /**
   * Position n is stored at index n - 1, and gaps made by ensureCapacity hold null. The vector
   * stays null until the first parameter is set.
   */
  protected Vector<Parameter> params = null;

  /**
   * Deallocates all params.
   */
  @Override
  protected void finalize() throws Throwable {
    clear();
    params = null;
  }

  /**
   * Removes all parameters.
   */
  public void clear() {
    if (params != null) {
      params.clear();
    }
  }

  /**
   * Searches for a parameter with the given index and returns it.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @return If there is no parameter with the given index, an exception is
   *         thrown.
   */
  public Parameter getParameter(int parameterIndex) throws SQLException {
    // Matches each parameter's own position, not the vector index. A missing index, an empty gap
    // slot or no parameters at all throw error.sql.noparam.
    if (params != null)
      for (Parameter p : params)
        if (p != null && parameterIndex == p.getPosition())
          return p;
    throw new SQLException(DriverMessages.get("error.sql.noparam", Integer.toString(parameterIndex)));
  }

  /**
   * Gets the value of a parameter as an Object in the Java programming
   * language.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @return Returns an Object holding the parameter value.
   */
  public Object getObject(int parameterIndex) throws SQLException {
    return getParameter(parameterIndex).getValue();
  }

  /**
   * Sets the designated parameter to SQL NULL. This version of setNull should
   * be used for user-defined types and REF type parameters. Examples of
   * user-defined types include: STRUCT, DISTINCT, JAVA_OBJECT, and named array
   * types.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @param sqlType
   *          a value from java.sql.Types
   *
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    setParameter(new Parameter(parameterIndex, null, sqlType));
  }

  /**
   * Sets the value of the designated parameter with the given object. The
   * second argument must be an object type; for integral values, the
   * java.lang equivalent objects should be used.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @param x
   *          the object containing the input parameter value
   */
  public void setObject(int parameterIndex, Object x) throws SQLException {
    setObject(parameterIndex, x, DataType.getJdbcType(x));
  }

  /**
   * Sets the value and SQL type of the designated parameter, creating the
   * parameter if it does not exist yet.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @param x
   *          the object containing the input parameter value
   * @param targetSqlType
   *          SQL type code defined by java.sql.Types
   * @exception SQLException
   *              if the type is OTHER and the value is not an SQLData
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType)
      throws SQLException {
    // Checked before the lookup, so an unsupported OTHER value is never stored.
    if (x != null && targetSqlType == Types.OTHER && !(x instanceof SQLData))
      throw new SQLFeatureNotSupportedException();
    try {
      // Any lookup failure, including the not-found SQLException, falls to the catch and stores a
      // new parameter at that index.
      Parameter p = getParameter(parameterIndex);
      // Setting a value turns an unknown direction into IN and OUT into INOUT. Other directions
      // are kept.
      if (p.getDirection() == ParameterMetaData.parameterModeUnknown)
        p.setDirection(ParameterMetaData.parameterModeIn);
      if (p.getDirection() == ParameterMetaData.parameterModeOut)
        p.setDirection(ParameterMetaData.parameterModeInOut);
      p.setValue(x);
      p.setSqlType(targetSqlType);
    } catch (Exception e) {
      setParameter(new Parameter(parameterIndex, x, targetSqlType));
    }
  }

  /**
   * Registers the designated parameter as an output parameter, creating it
   * if it does not exist yet.
   *
   * @param parameterIndex
   *          parameterIndex is the first parameter is 1, the second is 2, ...
   * @param sqlType
   *          SQL type code defined by java.sql.Types
   * @param scale
   *          the scale of the output value
   */
  public void registerOutput(int parameterIndex, int sqlType, int scale)
      throws SQLException {
    try {
      Parameter p = getParameter(parameterIndex);
      // An existing IN parameter becomes INOUT. The scale is used only when a new parameter has
      // to be created.
      if (p.getDirection() == ParameterMetaData.parameterModeIn)
        p.setDirection(ParameterMetaData.parameterModeInOut);
      p.setSqlType(sqlType);
    } catch (Exception e) {
      // A newly registered parameter is OUT, which replaceSqlParameters leaves as a literal ?.
      Parameter p = new Parameter(parameterIndex, sqlType, scale);
      p.setDirection(ParameterMetaData.parameterModeOut);
      setParameter(p);
    }
  }

  public void setParameter(Parameter param) throws SQLException {
    // The vector grows first so set() stays in range. A parameter already at that position is
    // replaced.
    ensureCapacity(param.getPosition());
    params.set(param.getPosition() - 1, param);
  }

  /**
   * Replaces each ? in order with the literal of the parameter at the same position. Every ?
   * counts, even one inside a quoted literal. If the number of ? differs from the number of
   * parameter slots, error.sql.badplaceholder is thrown after the scan.
   */
  public String replaceSqlParameters(String sql, ABLPreparedStatement stm)
      throws SQLException {
    if (params == null || params.size() == 0)
      return sql;
    StringBuffer sb = new StringBuffer();
    int num = 0;
    try {
      Pattern p = Pattern.compile("\\?");
      Matcher m = p.matcher(sql);
      while (m.find()) {
        num++;
        // Extra ? marks are left as they are, and the count check after the loop then rejects the
        // statement.
        if(num > params.size()) {
          continue;
        }
        Parameter param = params.get(num - 1);
        // do not replace output-only parameters or those without a value or type
        if (param.getDirection() == ParameterMetaData.parameterModeOut ||
            param.getValue() == null || param.getSqlType() == Types.NULL) {
          m.appendReplacement(sb, "?");
          continue;
        }
        switch (param.getSqlType()) {
          case Types.NUMERIC:
          case Types.DECIMAL:
            if(param.getValue() instanceof BigDecimal) {
              // The scale is forced to the connection's maximum precision, truncating: with 2,
              // 1.239 becomes 1.23 and 5 becomes 5.00.
              BigDecimal dec = ((BigDecimal) param.getValue())
                      .setScale(stm.connection.getMaxPrecision(),
                              BigDecimal.ROUND_DOWN);
              m.appendReplacement(sb, dec.toString());
            } else {
              m.appendReplacement(sb, numericLiteral(param.getValue()));
            }
            break;
          case Types.BOOLEAN:
            // Any text other than "true", in any case, becomes false.
            m.appendReplacement(sb, (Boolean.parseBoolean(param.getValue().toString()) ? "true" : "false"));
            break;
          case Types.TINYINT:
          case Types.SMALLINT:
          case Types.INTEGER:
          case Types.BIGINT:
          case Types.REAL:
          case Types.FLOAT:
          case Types.DOUBLE:
            m.appendReplacement(sb, numericLiteral(param.getValue()));
            break;
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            if (param.getValue() instanceof Date) {
              m.appendReplacement(sb, DateTime.dateToABL((Date) param.getValue()));
            }
            break;
          default:
            // Other types are quoted with embedded single quotes doubled: O'Neil becomes
            // 'O''Neil'.
            m.appendReplacement(sb, "'" + Matcher.quoteReplacement(param.getValue().toString()).replace("'", "''") + "'");
        }
      }
      m.appendTail(sb);
    } catch (Exception e) {
      throw new SQLException(
          DriverMessages.get("error.sql.errplaceholder"), e);
    }
    if (num != params.size()) {
      throw new SQLException(
          DriverMessages.get("error.sql.badplaceholder"));
    }
    return sb.toString();
  }

  /**
   * Returns the textual form of a numeric parameter value; values that are not
   * standard numeric types must parse as a number.
   */
  private static String numericLiteral(Object value) {
    if (value instanceof Byte || value instanceof Short
        || value instanceof Integer || value instanceof Long
        || value instanceof Float || value instanceof Double
        || value instanceof BigDecimal || value instanceof BigInteger) {
      return value.toString();
    }
    // Other values, such as strings, go through BigDecimal: " 1E3 " becomes "1000". Non-numeric
    // text throws NumberFormatException.
    return new BigDecimal(value.toString().trim()).toPlainString();
  }

  /**
   * Grows the parameter vector so that it holds at least parameterIndex
   * elements.
   *
   * @param parameterIndex
   */
  private void ensureCapacity(int parameterIndex) throws SQLException {
    // Positions are 1-based, so 0 and negative indexes are rejected.
    if (parameterIndex < 1) {
      throw new SQLException(DriverMessages.get("error.generic.badparam",
          Integer.toString(parameterIndex), "parameter index"));
    }
    if (params == null) {
      params = new Vector<Parameter>(parameterIndex);
    }
    // Pads with null up to the index. Setting index 3 on an empty vector adds three nulls, and
    // setParameter then fills slot 2.
    if (parameterIndex > params.size()) {
      params.ensureCapacity(parameterIndex);
      // Mark intermediate parameterIndex as nulls.
      for (int i = params.size(); i < parameterIndex; i++)
        params.add(null);
    }
  }

  /**
   * Stores the returned value of an output parameter.
   *
   * @param outIndex
   * @param val
   * @throws SQLException
   *           if the parameter is not an output parameter
   */
  public void updateOutParameter(int outIndex, Object val) throws SQLException {
    try {
      // Only OUT and INOUT parameters take a returned value, and the SQL type is then recomputed
      // from it. An out-of-range index or empty slot is wrapped in SQLException, and any other
      // direction throws one too.
      Parameter p = params.get(outIndex - 1);
      int dir = p.getDirection();
      if (dir == ParameterMetaData.parameterModeOut || dir == ParameterMetaData.parameterModeInOut) {
        p.setValue(val);
        p.setSqlType(DataType.getJdbcType(val));
        return;
      }
    } catch (Exception e) {
      throw new SQLException(e);
    }
    throw new SQLException();
  }
}
