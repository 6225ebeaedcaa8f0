/*
 * Holds the driver's shared result set state and the parts of ResultSet that do not depend on how
 * rows are read. A concrete subclass must supply the ResultSet methods not written here, such as
 * next, getObject(int), getMetaData, isAfterLast and getInt(int). The index getters here convert
 * the getObject value, and every label getter turns its label into an index through findColumn
 * before calling the index form. checkAvailable offers a combined open, row and column check for
 * reading code. close marks the set closed once and tells the producing statement through
 * closeResult. Streams, locators, scrolling and updates throw SQLFeatureNotSupportedException.
 */
package ro.peltador.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * Base result set for the driver: forward-only and read-only. A subclass reads the rows (next,
 * getObject and the typed getters it overrides); the other getters are derived from getObject,
 * the label getters go through findColumn. Scrolling and updating throw
 * SQLFeatureNotSupportedException.
 */
public abstract class AbstractResultSet implements ResultSet {

	/**
	 * The statement that produced this result set, null for the server's warning tables.
	 */
	protected final ABLStatement statement;

	/**
	 * Boolean representing a closed result set.
	 */
	protected boolean closed;

	/**
	 * True if the last column read was SQL NULL.
	 */
	protected boolean wasNull;

	/**
	 * Row position, -1 before the first row.
	 */
	protected int pos = -1;

	/**
	 * Head of the warning chain, null when no warning has arrived. addWarning links later warnings
	 * behind it, and clearWarnings drops it.
	 */
	private SQLWarning warnings;
	/**
	 * Only stored by setFetchSize and returned by getFetchSize; it starts at 0.
	 */
	private int fetchSize;

	/**
	 * A null statement is allowed: close then skips the closeResult call, and getStatement returns
	 * null.
	 */
	public AbstractResultSet(ABLStatement statement) {
		this.statement = statement;
	}

	/**
	 * Check if the result set is still open.
	 * 
	 * @throws SQLException
	 *             if the result set is closed
	 */
	protected void checkClosed() throws SQLException {
		// Most state getters here begin with this check. close and isClosed skip it, so both still
		// work on a closed set.
		if (closed) {
			throw new SQLException(DriverMessages.get("error.rs.closed"));
		}
	}

	/**
	 * Check that the result set is open, on a row, and that the column exists.
	 * 
	 * @param column
	 *            column index, 1 based
	 * @throws SQLException
	 *             if the column cannot be read
	 */
	protected void checkAvailable(int column) throws SQLException {
		// The closed check comes first, so a closed set reports being closed rather than having no
		// current row.
		checkClosed();
		// A pos below 0 means no row has been reached yet, and isAfterLast from the subclass
		// covers the end; either way there is no row to read.
		if (pos < 0 || isAfterLast()) {
			throw new SQLException(DriverMessages.get("error.rs.norow"));
		}
		// Columns are 1-based and bounded by the metadata count. With 3 columns, 0 and 4 are
		// rejected with the badparam message and 1 to 3 pass.
		if (column < 1 || column > getMetaData().getColumnCount()) {
			throw new SQLException(DriverMessages.get("error.generic.badparam", Integer.toString(column), "column index"));
		}
	}

	/**
	 * Adds a warning to the chain of this result set.
	 * 
	 * @param w
	 *            SQLWarning to add
	 */
	public void addWarning(SQLWarning w) {
		// The first warning becomes the head. setNextWarning on the head makes the JDK append each
		// later warning at the end of the chain, so arrival order is kept.
		if (warnings == null) {
			warnings = w;
		} else {
			warnings.setNextWarning(w);
		}
	}

	/**
	 * Returns the exception, as in the metadata class, so callers can write throw
	 * unsupported(...).
	 */
	private static SQLFeatureNotSupportedException unsupported(String what) {
		return new SQLFeatureNotSupportedException(DriverMessages.get("error.generic.nosupport", what));
	}

	/**
	 * Converts a date-like value to epoch milliseconds for getTime and getTimestamp.
	 * java.util.Date also covers java.sql.Date, Time and Timestamp, which extend it, and a
	 * Calendar gives its own instant. Any other type, such as a String, is rejected with the
	 * badtype message rather than parsed.
	 */
	private static long millis(Object value) throws SQLException {
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).getTime();
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		throw new SQLException(DriverMessages.get("error.sql.badtype"));
	}

	/**
	 * No interface is reported as wrapped, and unwrap below returns null for any type.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public void close() throws SQLException {
		// Only the first close acts, so closeResult runs at most once per result set; later calls
		// do nothing.
		if (!closed) {
			// The flag is set before the statement is told, so this set counts as closed even if
			// closeResult throws.
			closed = true;
			// a statement set to closeOnCompletion closes once its last result is closed
			if (statement != null) {
				statement.closeResult(this);
			}
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Checked first, so a closed set reports being closed rather than an unknown label.
		checkClosed();
		ResultSetMetaData meta = getMetaData();
		// Scans from column 1, and the first label that matches ignoring case wins. With labels
		// "Name" and "NAME", any casing of "name" returns 1. A null label matches nothing, because
		// equalsIgnoreCase(null) is false, and ends in the badparam error below.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (meta.getColumnLabel(i).equalsIgnoreCase(columnLabel)) {
				return i;
			}
		}
		throw new SQLException(DriverMessages.get("error.generic.badparam", columnLabel, "column label"));
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Only returns the flag. This class never sets it, so the value is whatever the reading
		// code stored for the last column read.
		checkClosed();
		return wasNull;
	}

	@Override
	public int getRow() throws SQLException {
		checkClosed();
		// Rows are 1-based, so pos 0 is row 1. Before the first row or after the last there is no
		// current row, and 0 is returned.
		return pos < 0 || isAfterLast() ? 0 : pos + 1;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		checkClosed();
		// True while pos still holds its starting value of -1.
		return pos < 0;
	}

	@Override
	public boolean isFirst() throws SQLException {
		checkClosed();
		// pos 0 alone is not enough; isAfterLast must also be false, so a set that has run past
		// its end is not on its first row.
		return pos == 0 && !isAfterLast();
	}

	@Override
	public Statement getStatement() throws SQLException {
		checkClosed();
		// Null for the server's warning tables, which have no statement.
		return statement;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkClosed();
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkClosed();
		// Drops the whole chain, so the next addWarning starts a new one.
		warnings = null;
	}

	@Override
	public int getType() throws SQLException {
		checkClosed();
		// These fixed answers match the metadata: forward-only, read-only, CLOSE_CURSORS_AT_COMMIT
		// and FETCH_FORWARD.
		return TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException {
		checkClosed();
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		checkClosed();
		return CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		checkClosed();
		return FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		checkClosed();
		// Only FETCH_FORWARD is accepted. FETCH_REVERSE or FETCH_UNKNOWN throws the badoption
		// message naming the value, which keeps getFetchDirection's fixed answer true.
		if (direction != FETCH_FORWARD) {
			throw new SQLException(DriverMessages.get("error.generic.badoption", Integer.toString(direction), "direction"));
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		checkClosed();
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		checkClosed();
		// Zero is allowed and negative values are rejected; -1, for example, throws the badparam
		// message naming fetchSize.
		if (rows < 0) {
			throw new SQLException(DriverMessages.get("error.generic.badparam", Integer.toString(rows), "fetchSize"));
		}
		fetchSize = rows;
	}

	// getters derived from getObject

	@Override
	public String getString(int columnIndex) throws SQLException {
		// A null value stays null and anything else gives its toString, so an Integer 42 becomes
		// "42".
		Object value = getObject(columnIndex);
		return value == null ? null : value.toString();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		try {
			// A BigDecimal or null is returned as it is, and other values are parsed from their
			// text. Integer 7 gives 7, and Double 0.1 gives 0.1 from its text "0.1". "abc", a
			// Boolean or a NaN double throw NumberFormatException, which becomes a badtype
			// SQLException keeping the cause.
			return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
		} catch (NumberFormatException ex) {
			throw new SQLException(DriverMessages.get("error.sql.badtype"), ex);
		}
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(columnIndex);
		// Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34.
		// A negative scale also works, so 1250 at scale -2 gives 1.3E+3.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// The millisecond value is kept whole, so the source's date part stays inside the returned
		// Time.
		return value == null ? null : new Time(millis(value));
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// Passing through milliseconds drops precision below one millisecond. A source Timestamp
		// with 123456789 nanoseconds yields one with 123000000.
		return value == null ? null : new Timestamp(millis(value));
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored; the result is whatever getObject(int) returns.
		return getObject(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		try {
			// Casts without converting. A null value passes as null. An Integer asked for as
			// Long.class throws ClassCastException, and so does any value asked for as a primitive
			// class such as int.class; both are reported as a badtype SQLException.
			return type.cast(getObject(columnIndex));
		} catch (ClassCastException ex) {
			throw new SQLException(DriverMessages.get("error.sql.badtype"), ex);
		}
	}

	/**
	 * The Calendar is ignored in these three, so no time zone shift is applied to the values.
	 */
	@Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
	@Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
	@Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }
	/**
	 * Same as getString; national character data gets no separate handling.
	 */
	@Override public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }

	// label getters

	@Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	@Override public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	@Override public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	@Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	@Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	@Override public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	@Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@Override @Deprecated public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	@Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
	@Override public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
	@Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
	@Override public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
	@Override public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }

	// not supported: streams, locators and other SQL types

	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported("getAsciiStream"); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported("getAsciiStream"); }
	@Override @Deprecated public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported("getUnicodeStream"); }
	@Override @Deprecated public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported("getUnicodeStream"); }
	@Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported("getBinaryStream"); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported("getBinaryStream"); }
	@Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported("getCharacterStream"); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported("getCharacterStream"); }
	@Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported("getNCharacterStream"); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported("getNCharacterStream"); }
	/**
	 * Ref, Blob, Clob, NClob, URL, RowId and SQLXML values are not offered in either form.
	 */
	@Override public Ref getRef(int columnIndex) throws SQLException { throw unsupported("getRef"); }
	@Override public Ref getRef(String columnLabel) throws SQLException { throw unsupported("getRef"); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { throw unsupported("getBlob"); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { throw unsupported("getBlob"); }
	@Override public Clob getClob(int columnIndex) throws SQLException { throw unsupported("getClob"); }
	@Override public Clob getClob(String columnLabel) throws SQLException { throw unsupported("getClob"); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { throw unsupported("getNClob"); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { throw unsupported("getNClob"); }
	@Override public URL getURL(int columnIndex) throws SQLException { throw unsupported("getURL"); }
	@Override public URL getURL(String columnLabel) throws SQLException { throw unsupported("getURL"); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { throw unsupported("getRowId"); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { throw unsupported("getRowId"); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported("getSQLXML"); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported("getSQLXML"); }
	/**
	 * Throws, in line with the metadata reporting no positioned delete or update.
	 */
	@Override public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }

	// not supported: scrolling (forward-only)

	@Override public void beforeFirst() throws SQLException { throw unsupported("beforeFirst"); }
	@Override public void afterLast() throws SQLException { throw unsupported("afterLast"); }
	@Override public boolean first() throws SQLException { throw unsupported("first"); }
	@Override public boolean last() throws SQLException { throw unsupported("last"); }
	@Override public boolean absolute(int row) throws SQLException { throw unsupported("absolute"); }
	@Override public boolean relative(int rows) throws SQLException { throw unsupported("relative"); }
	@Override public boolean previous() throws SQLException { throw unsupported("previous"); }

	// not supported: updating (read-only)

	@Override public boolean rowUpdated() throws SQLException { throw unsupported("rowUpdated"); }
	@Override public boolean rowInserted() throws SQLException { throw unsupported("rowInserted"); }
	@Override public boolean rowDeleted() throws SQLException { throw unsupported("rowDeleted"); }
	@Override public void insertRow() throws SQLException { throw unsupported("insertRow"); }
	@Override public void updateRow() throws SQLException { throw unsupported("updateRow"); }
	@Override public void deleteRow() throws SQLException { throw unsupported("deleteRow"); }
	@Override public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
	@Override public void cancelRowUpdates() throws SQLException { throw unsupported("cancelRowUpdates"); }
	@Override public void moveToInsertRow() throws SQLException { throw unsupported("moveToInsertRow"); }
	@Override public void moveToCurrentRow() throws SQLException { throw unsupported("moveToCurrentRow"); }
	/**
	 * Every update method throws for the index and label forms alike, without checking whether the
	 * set is closed or the column exists.
	 */
	@Override public void updateNull(int columnIndex) throws SQLException { throw unsupported("updateNull"); }
	@Override public void updateNull(String columnLabel) throws SQLException { throw unsupported("updateNull"); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported("updateBoolean"); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported("updateBoolean"); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported("updateByte"); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported("updateByte"); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported("updateShort"); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported("updateShort"); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported("updateInt"); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported("updateInt"); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported("updateLong"); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported("updateLong"); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported("updateFloat"); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported("updateFloat"); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported("updateDouble"); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported("updateDouble"); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported("updateBigDecimal"); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported("updateBigDecimal"); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { throw unsupported("updateString"); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { throw unsupported("updateString"); }
	@Override public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported("updateNString"); }
	@Override public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported("updateNString"); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported("updateBytes"); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported("updateBytes"); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported("updateDate"); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported("updateDate"); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported("updateTime"); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported("updateTime"); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported("updateTimestamp"); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported("updateTimestamp"); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported("updateObject"); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported("updateObject"); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported("updateArray"); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported("updateArray"); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported("updateRef"); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported("updateRef"); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported("updateRowId"); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported("updateRowId"); }
	@Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported("updateSQLXML"); }
	@Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported("updateSQLXML"); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported("updateBlob"); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateClob"); }
	@Override public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateNClob"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
}
