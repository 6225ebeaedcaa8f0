/*
 * Each supported setter ends in the shared store as a value tagged with a java.sql.Types code:
 * primitives through setObject with the matching code, and streams, readers, Blob, Clob, NClob and
 * SQLXML after being read fully into a byte[] or String, with length and Calendar arguments
 * dropped. Each execute, executeQuery, executeUpdate and addBatch builds the text with the current
 * values and hands it to the method of the same name that takes SQL text. Unsupported types throw
 * from notSupported, which ABLCallableStatement uses too.
 */
package ro.peltador.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * Java PreparedStatement implementation.
 * 
 * The parameter values are kept in a {@link StatementParameters} store and put into the SQL text
 * as literals ({@link StatementParameters#replaceSqlParameters}) each time the statement runs;
 * the text then runs as a plain {@link ABLStatement} would run it.
 */
public class ABLPreparedStatement extends ABLStatement implements PreparedStatement {
	/** The SQL text, with a ? for each parameter */
	protected final String sql;
	/** The parameter values, by position */
	protected final StatementParameters parameters = new StatementParameters();

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            The connection
	 * @param sql
	 *            The SQL text, with a ? for each parameter
	 * @param resultSetType
	 *            The result set type
	 * @param resultSetConcurrency
	 *            The concurrency type of a result set
	 * @param resultSetHoldability
	 *            The holdability of the result sets
	 * @see ABLStatement#ABLStatement(AbstractConnection, int, int, int)
	 */
	public ABLPreparedStatement(AbstractConnection connection, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) {
		// The superclass gets no SQL text; the text is kept here and is not parsed or checked when
		// the statement is made.
		super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.sql = sql;
	}

	/**
	 * Builds the exception thrown by the features this driver does not support.
	 * 
	 * @param feature
	 *            The feature named in the message
	 * @return the exception to throw
	 */
	protected static SQLFeatureNotSupportedException notSupported(String feature) {
		// Returned, not thrown, so callers write throw notSupported(...) and the compiler sees the
		// method end.
		return new SQLFeatureNotSupportedException(DriverMessages.get("error.generic.nosupport", feature));
	}

	/**
	 * @return the SQL text with the parameter values put in
	 */
	private String getSqlWithParameters() throws SQLException {
		// Fails on a closed statement before the store is read.
		checkClosed();
		return parameters.replaceSqlParameters(sql, this);
	}

	@Override
	public boolean execute() throws SQLException {
		// The text is rebuilt on each run, so values set since the last run take effect.
		return execute(getSqlWithParameters());
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(getSqlWithParameters());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeUpdate(getSqlWithParameters());
	}

	@Override
	public void addBatch() throws SQLException {
		// The batch keeps the finished text, so later setter calls do not change it: setting
		// parameter 1 to 5, adding, then setting 6 and adding queues two texts, one with 5 and one
		// with 6.
		addBatch(getSqlWithParameters());
	}

	@Override
	public void clearParameters() throws SQLException {
		checkClosed();
		// Clearing does not touch batched texts, which already hold their values.
		parameters.clear();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// The columns are known only once the statement has run.
		return null;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw notSupported("parameter metadata");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		parameters.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// The type name is dropped.
		setNull(parameterIndex, sqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		parameters.setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		parameters.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength is dropped, so a BigDecimal keeps its own scale.
		setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Each primitive is boxed and tagged with the Types code JDBC pairs with its Java type,
		// e.g. int with INTEGER.
		setObject(parameterIndex, x, Types.BOOLEAN);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setObject(parameterIndex, x, Types.TINYINT);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		setObject(parameterIndex, x, Types.SMALLINT);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		setObject(parameterIndex, x, Types.INTEGER);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setObject(parameterIndex, x, Types.BIGINT);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		// float is tagged REAL, not FLOAT, following the JDBC type mapping.
		setObject(parameterIndex, x, Types.REAL);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setObject(parameterIndex, x, Types.DOUBLE);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setObject(parameterIndex, x, Types.DECIMAL);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		setObject(parameterIndex, x, Types.VARCHAR);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setObject(parameterIndex, value, Types.NVARCHAR);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// A byte[] is tagged BINARY, while the stream forms below tag theirs LONGVARBINARY.
		setObject(parameterIndex, x, Types.BINARY);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		setObject(parameterIndex, x, Types.DATE);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The calendar is dropped; the value is stored as given, and the Time and Timestamp forms
		// below do the same.
		setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setObject(parameterIndex, x, Types.TIME);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setObject(parameterIndex, x, Types.TIMESTAMP);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(parameterIndex, x);
	}

	/**
	 * Reads a whole stream.
	 * 
	 * @param x
	 *            The stream, may be null
	 * @return the bytes read, or null for a null stream
	 */
	private static byte[] read(InputStream x) throws SQLException {
		try {
			// readAllBytes reads to the end of the stream and does not close it; the caller keeps
			// ownership.
			return x == null ? null : x.readAllBytes();
		} catch (IOException e) {
			// An I/O failure becomes an SQLException with the IOException as its cause.
			throw new SQLException(e);
		}
	}

	/**
	 * Reads a whole character stream.
	 * 
	 * @param x
	 *            The reader, may be null
	 * @return the text read, or null for a null reader
	 */
	private static String read(Reader x) throws SQLException {
		// A null reader stores a null value under the type the caller picks.
		if (x == null)
			return null;
		StringWriter text = new StringWriter();
		try {
			// transferTo copies every remaining character and leaves the reader open.
			x.transferTo(text);
		} catch (IOException e) {
			throw new SQLException(e);
		}
		return text.toString();
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		byte[] text = read(x);
		// Bytes are decoded as US-ASCII, so any byte above 127 becomes the Unicode replacement
		// character.
		setObject(parameterIndex, text == null ? null : new String(text, StandardCharsets.US_ASCII), Types.LONGVARCHAR);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The length is ignored and the whole stream is read, e.g. length 10 on a 100-byte stream
		// stores all 100 characters.
		setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setAsciiStream(parameterIndex, x);
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Throws whether or not the stream is null.
		throw notSupported("unicode stream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		// A null stream stores null tagged LONGVARBINARY.
		setObject(parameterIndex, read(x), Types.LONGVARBINARY);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setObject(parameterIndex, read(reader), Types.LONGVARCHAR);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setObject(parameterIndex, read(value), Types.LONGNVARCHAR);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		// Blob positions start at 1, so getBytes(1, length) copies the whole content into a byte[]
		// before storing.
		setObject(parameterIndex, x == null ? null : x.getBytes(1, (int) x.length()), Types.BLOB);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		setObject(parameterIndex, read(inputStream), Types.BLOB);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		// Clob positions start at 1; the whole text is copied into a String.
		setObject(parameterIndex, x == null ? null : x.getSubString(1, (int) x.length()), Types.CLOB);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setObject(parameterIndex, read(reader), Types.CLOB);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setClob(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		// The NClob is copied as text like a Clob but tagged NCLOB.
		setObject(parameterIndex, value == null ? null : value.getSubString(1, (int) value.length()), Types.NCLOB);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setObject(parameterIndex, read(reader), Types.NCLOB);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setNClob(parameterIndex, reader);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// The XML is stored as its string form, tagged SQLXML.
		setObject(parameterIndex, xmlObject == null ? null : xmlObject.getString(), Types.SQLXML);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		// Ref, Array, URL and RowId values throw before the store is touched.
		throw notSupported("ref");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw notSupported("array parameters");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw notSupported("url");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw notSupported("rowid");
	}
}
