/*
 * Each call turns the 1-based column into a field index by subtracting one and asks the wrapped
 * table metadata. Types flow through three steps: getColumnTypeName maps the field's numeric type
 * code to an ABL name, getColumnType turns that name into a java.sql.Types value through DataType
 * unless the field has an extent, and getColumnClassName and isSigned pick from that value.
 * Precision, scale, size and nullability are fixed answers, and every column reports read only.
 */
package ro.peltador.jdbc;

import com.progress.open4gl.ProDataObjectMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import ro.peltador.jdbc.util.DataType;

/**
 * Result set metadata over the columns of one ABL table. Column indexes are 1 based, the table's
 * fields 0 based. An extent column is a Types.ARRAY whose type name is the ABL type of its
 * elements.
 */
public class ABLDataObjectMetaData implements ResultSetMetaData {

	/**
	 * All column answers are read from it on each call; nothing is cached here.
	 */
	private final ProDataObjectMetaData meta;

	/**
	 * Construct the metadata of a table.
	 * 
	 * @param meta
	 *            the table metadata from the data graph
	 */
	public ABLDataObjectMetaData(ProDataObjectMetaData meta) {
		this.meta = meta;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// No unwrapping is offered: isWrapperFor is always false and unwrap always returns null.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return meta.getFieldCount();
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		// Column 1 reads field 0.
		return meta.getFieldName(column - 1);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		// Labels are the field names; there is no separate label.
		return getColumnName(column);
	}

	/**
	 * The ABL type name of the column, of its elements for an extent column.
	 */
	@Override
	public String getColumnTypeName(int column) throws SQLException {
		int type = meta.getFieldType(column - 1);
		// Codes without a case come back as their digits, e.g. a type code 6 gives "6", and
		// getColumnType hands that text to DataType like any other name.
		switch (type) {
		case 1: return "CHARACTER";
		case 2: return "DATE";
		case 3: return "LOGICAL";
		case 4: return "INTEGER";
		case 5: return "DECIMAL";
		case 7: return "RECID";
		case 8: return "RAW";
		case 13: return "ROWID";
		case 18: return "BLOB";
		case 19: return "CLOB";
		case 34: return "DATETIME";
		case 39: return "LONGCHAR";
		case 40: return "DATETIME-TZ";
		case 41: return "INT64";
		default: return Integer.toString(type);
		}
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		// The extent is checked first, so an INTEGER field with an extent reports ARRAY while
		// getColumnTypeName still says INTEGER.
		return meta.getExtent(column - 1) > 0 ? Types.ARRAY : DataType.ablToJdbcType(getColumnTypeName(column));
	}

	/**
	 * The class of the values getObject returns for the column.
	 */
	@Override
	public String getColumnClassName(int column) throws SQLException {
		// DATE and TIMESTAMP both report java.util.Date, and any Types value not listed here, such
		// as VARCHAR, reports String.
		switch (getColumnType(column)) {
		case Types.ARRAY: return java.sql.Array.class.getName();
		case Types.DATE:
		case Types.TIMESTAMP: return java.util.Date.class.getName();
		case Types.BOOLEAN: return Boolean.class.getName();
		case Types.INTEGER: return Integer.class.getName();
		case Types.BIGINT: return Long.class.getName();
		case Types.DECIMAL: return java.math.BigDecimal.class.getName();
		case Types.VARBINARY:
		case Types.BLOB: return byte[].class.getName();
		default: return String.class.getName();
		}
	}

	@Override
	public String getTableName(int column) throws SQLException {
		// The column argument is ignored: every column belongs to the one table.
		return meta.getTableName();
	}

	@Override public String getSchemaName(int column) throws SQLException { return ""; }
	@Override public String getCatalogName(int column) throws SQLException { return ""; }
	/**
	 * Precision, scale and display size are not read from the field and are always 0.
	 */
	@Override public int getPrecision(int column) throws SQLException { return 0; }
	@Override public int getScale(int column) throws SQLException { return 0; }
	@Override public int getColumnDisplaySize(int column) throws SQLException { return 0; }
	@Override public int isNullable(int column) throws SQLException { return columnNullableUnknown; }
	/**
	 * Only INTEGER, BIGINT and DECIMAL count as signed; an extent column is ARRAY and reports
	 * unsigned even for numeric elements.
	 */
	@Override public boolean isSigned(int column) throws SQLException { int type = getColumnType(column); return type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL; }
	@Override public boolean isAutoIncrement(int column) throws SQLException { return false; }
	@Override public boolean isCaseSensitive(int column) throws SQLException { return false; }
	@Override public boolean isSearchable(int column) throws SQLException { return true; }
	@Override public boolean isCurrency(int column) throws SQLException { return false; }
	@Override public boolean isReadOnly(int column) throws SQLException { return true; }
	@Override public boolean isWritable(int column) throws SQLException { return false; }
	@Override public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
}
