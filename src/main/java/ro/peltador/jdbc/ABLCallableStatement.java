/*
 * Runs a procedure call whose ? placeholders are numbered JDBC parameters, on top of the inherited
 * parameter store. The constructor parses the call once to learn which argument position each ?
 * holds. beforeExecute uses that map to flag the arguments of registered OUT and INOUT parameters,
 * with their SQL type, on the call about to run. afterExecute copies the returned values from
 * those same arguments back into the store under the parameter index. Every typed getter reads the
 * store through getObject, which records wasNull, and converts with one helper that turns
 * conversion failures into SQLException.
 */
package ro.peltador.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ro.peltador.jdbc.call.CallStatement;
import ro.peltador.jdbc.call.IStatement;
import ro.peltador.jdbc.call.Parameter;
import ro.peltador.jdbc.resources.ABLMessages;

/**
 * Java CallableStatement implementation.
 * 
 * Runs a procedure call ({@code {call proc(?, ...)}} or {@code CALL proc(...)}) with IN, OUT and
 * INOUT parameters. IN values are put into the call text as literals; a parameter registered
 * with {@link #registerOutParameter(int, int)} is marked OUT (no value) or INOUT (with a value)
 * on the parsed call before it runs, and its returned value is read back after it ran. Parameters
 * are addressed by index only: the by-name forms throw {@link java.sql.SQLFeatureNotSupportedException}.
 */
public class ABLCallableStatement extends ABLPreparedStatement implements CallableStatement {
	/**
	 * Feature name that every by-name method puts in its not-supported message.
	 */
	private static final String BY_NAME = "named parameters";

	/**
	 * The call argument position of each ?, in order: parameter n is the argument at
	 * placeholders.get(n - 1)
	 */
	private final List<Integer> placeholders = new ArrayList<>();

	/** True if the last parameter read was SQL NULL */
	private boolean wasNull = false;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            The connection
	 * @param sql
	 *            The call, with a ? for each parameter
	 * @param resultSetType
	 *            The result set type
	 * @param resultSetConcurrency
	 *            The concurrency type of a result set
	 * @param resultSetHoldability
	 *            The holdability of the result sets
	 * @throws SQLException
	 *             if the SQL text can't be parsed
	 */
	public ABLCallableStatement(AbstractConnection connection, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// The superclass keeps the SQL text and the store; the call is parsed here only to fill
		// placeholders.
		super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		// A ? is a call argument with no value; literal arguments take no parameter index.
		IStatement stm = ro.peltador.jdbc.call.Statement.parseStatement(connection, sql);
		// A statement that is not a call, or a call with no argument list, leaves placeholders
		// empty, so argumentPosition then returns each index unchanged. Example: for p(5, ?, ?)
		// the literal 5 has a value and is skipped, and placeholders holds the positions of the
		// second and third arguments, so parameter 1 maps to the second argument.
		if (stm instanceof CallStatement && ((CallStatement) stm).getParameters() != null)
			for (Parameter p : ((CallStatement) stm).getParameters())
				if (p.getValue() == null)
					placeholders.add(p.getPosition());
	}

	/**
	 * @param parameterIndex
	 *            The parameter index (the n-th ?)
	 * @return the position of its argument in the call
	 */
	private int argumentPosition(int parameterIndex) {
		// An index up to the number of ? is looked up; a larger one is returned as it is, e.g.
		// with two placeholders index 3 gives 3. An index below 1 makes List.get throw
		// IndexOutOfBoundsException.
		return parameterIndex <= placeholders.size() ? placeholders.get(parameterIndex - 1) : parameterIndex;
	}

	/**
	 * Marks the call arguments of the parameters registered as OUT or INOUT, with their SQL type.
	 */
	@Override
	protected void beforeExecute(IStatement stm) throws SQLException {
		// Only parameters whose direction is OUT or INOUT are touched; IN parameters reach the
		// call as literals in the text. Null entries in the store are skipped.
		if (stm instanceof CallStatement && parameters.params != null)
			for (Parameter p : parameters.params)
				if (p != null && (p.getDirection() == ParameterMetaData.parameterModeInOut || p.getDirection() == ParameterMetaData.parameterModeOut)) {
					// p.getPosition() is the parameter index; it is translated so the flag and the
					// SQL type land on the argument that ? stands for, not on the argument with
					// the same number.
					int position = argumentPosition(p.getPosition());
					((CallStatement) stm).registerOutputParameter(position);
					((CallStatement) stm).getParameterObj(position).setSqlType(p.getSqlType());
				}
	}

	/**
	 * Copies the returned values of the OUT and INOUT parameters back into the parameters.
	 */
	@Override
	protected void afterExecute(IStatement stm) throws SQLException {
		// The value is read from the same argument position that beforeExecute flagged and is
		// stored under the parameter index, so for p(5, ?, ?) getInt(1) reads what the second
		// argument returned.
		if (stm instanceof CallStatement && parameters.params != null)
			for (Parameter p : parameters.params)
				if (p != null && (p.getDirection() == ParameterMetaData.parameterModeInOut || p.getDirection() == ParameterMetaData.parameterModeOut))
					parameters.updateOutParameter(p.getPosition(),
							((CallStatement) stm).getParameter(argumentPosition(p.getPosition())));
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		// Delegates with a scale of -1, the value passed when the caller gives none.
		registerOutParameter(parameterIndex, sqlType, -1);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		// A closed statement throws here before the store records the registration.
		checkClosed();
		parameters.registerOutput(parameterIndex, sqlType, scale);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// The type name is dropped and no scale is passed on.
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Reports the last read through getObject on this statement; false before any read.
		return wasNull;
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		checkClosed();
		// Every typed getter comes through here, so each read, including one that later fails to
		// convert, updates wasNull.
		Object value = parameters.getObject(parameterIndex);
		wasNull = value == null;
		return value;
	}

	/**
	 * Reads a parameter and converts its value.
	 * 
	 * @param parameterIndex
	 *            The parameter index
	 * @param ifNull
	 *            The result for SQL NULL
	 * @param conversion
	 *            Converts a value that is not null
	 * @return the converted value
	 * @throws SQLException
	 *             if the value can't be converted
	 */
	private <T> T get(int parameterIndex, T ifNull, Function<Object, T> conversion) throws SQLException {
		Object value = getObject(parameterIndex);
		try {
			// SQL NULL returns ifNull without calling the conversion, so the numeric getters give
			// 0 and getBoolean false for it, while the object getters give null.
			return value == null ? ifNull : conversion.apply(value);
		} catch (RuntimeException e) {
			// Only runtime failures of the conversion, such as ClassCastException or
			// NumberFormatException, are wrapped; an SQLException from getObject passes through
			// unchanged.
			throw new SQLException(ABLMessages.get("error.sql.badtype"), e);
		}
	}

	/**
	 * @return the value as a number; text is parsed
	 */
	private static Number number(Object value) {
		// Text is trimmed and parsed as BigDecimal, so " 42 " gives 42 and "abc" throws
		// NumberFormatException, which get wraps.
		return value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		// Only a plain cast is done: an Integer value asked for as Long.class fails, and the
		// ClassCastException becomes SQLException.
		return get(parameterIndex, null, type::cast);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		throw notSupported("type maps");
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		// Any non-null value is turned into text with toString, e.g. a BigDecimal 1.50 gives
		// "1.50".
		return get(parameterIndex, null, Object::toString);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		// Numbers are true when their int value is not zero, so 0.5 gives false; text is true only
		// for "true" in any case, so "yes" gives false.
		return get(parameterIndex, false,
				v -> v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.parseBoolean(v.toString()));
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		// byteValue narrows without a range check, e.g. 300 gives 44.
		return get(parameterIndex, (byte) 0, v -> number(v).byteValue());
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		// shortValue narrows the same way, e.g. 70000 gives 4464.
		return get(parameterIndex, (short) 0, v -> number(v).shortValue());
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		// The fraction is dropped, not rounded: 2.9 gives 2 and -2.9 gives -2.
		return get(parameterIndex, 0, v -> number(v).intValue());
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		// A text value is parsed to BigDecimal first, so "12345678901" reads as 12345678901
		// without going through double.
		return get(parameterIndex, 0L, v -> number(v).longValue());
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return get(parameterIndex, 0f, v -> number(v).floatValue());
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		// Text is parsed to BigDecimal and then converted, so "1e3" gives 1000.0.
		return get(parameterIndex, 0d, v -> number(v).doubleValue());
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		// Numbers other than BigDecimal go through their text, so a Double 0.1 gives BigDecimal
		// 0.1 rather than the exact binary value of the double.
		return get(parameterIndex, null, v -> v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(number(v).toString()));
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(parameterIndex);
		// Rounds half up to the requested scale, e.g. 2.345 with scale 2 gives 2.35; a larger
		// scale pads with zeros.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		// Only a byte[] value is accepted; any other class fails the cast and becomes
		// SQLException.
		return get(parameterIndex, null, v -> (byte[]) v);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		// Any java.util.Date, including a Timestamp, is copied by its milliseconds, so a time of
		// day in the value stays in the returned Date; text values fail the cast.
		return get(parameterIndex, null, v -> new Date(((java.util.Date) v).getTime()));
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		// The calendar is ignored; the result is the same as getDate(int).
		return getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return get(parameterIndex, null, v -> new Time(((java.util.Date) v).getTime()));
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		// A Timestamp is returned as it is, keeping its nanoseconds; other dates are copied by
		// milliseconds.
		return get(parameterIndex, null, v -> v instanceof Timestamp ? (Timestamp) v : new Timestamp(((java.util.Date) v).getTime()));
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return getTimestamp(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		// Blob and Clob values are returned only if the stored object already has that type.
		return get(parameterIndex, null, v -> (Blob) v);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return get(parameterIndex, null, v -> (Clob) v);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		// Built on getString, so any value readable as text can be streamed, and wasNull is
		// updated.
		String value = getString(parameterIndex);
		return value == null ? null : new StringReader(value);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return getCharacterStream(parameterIndex);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		// These forms throw SQLFeatureNotSupportedException through notSupported, whatever the
		// index.
		throw notSupported("nclob");
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw notSupported("sqlxml");
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		throw notSupported("ref");
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		throw notSupported("array parameters");
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		throw notSupported("url");
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		throw notSupported("rowid");
	}

	// By name: not supported

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		// Each by-name method throws at once, without checking the closed state or the name.
		throw notSupported(BY_NAME);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setURL(String parameterName, URL x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	/**
	 * The by-name getters do not go through getObject, so they leave wasNull as it was.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNString(String parameterName, String x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNClob(String parameterName, NClob x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setClob(String parameterName, Reader x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setBlob(String parameterName, InputStream x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public void setNClob(String parameterName, Reader x) throws SQLException {
		throw notSupported(BY_NAME);
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		// The type argument is not looked at; no cast is tried as getObject(int, Class) does.
		throw notSupported(BY_NAME);
	}
}
