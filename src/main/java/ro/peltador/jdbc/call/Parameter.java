/*
 * Holds one call parameter: its position, optional name, direction (the ParameterMetaData in, out
 * and inout modes), JDBC type, scale and value. Every constructor funnels into the six-argument
 * one. The in-mode constructors without a type derive it from the value through
 * DataType.getJdbcType, and the out-mode ones carry no value. setValue normalises what is stored,
 * and getValue turns a byte[] value back into a Java object chosen by the current sqlType. getSql
 * and toString render a readable form of the parameter.
 */
package ro.peltador.jdbc.call;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ParameterMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import ro.peltador.jdbc.JsonSQLOutput;
import ro.peltador.jdbc.util.DataType;
import ro.peltador.jdbc.util.DateTime;

public class Parameter {

	/**
	 * OTHER marks "no type chosen"; the main constructor never stores OTHER passed in, so it keeps
	 * whatever setValue left.
	 */
	private int sqlType = Types.OTHER;
	private int position = 0;
	private int direction = ParameterMetaData.parameterModeIn;
	/**
	 * -1 means no scale; only DECIMAL and NUMERIC parameters ever keep a non-negative one.
	 */
	private int scale = -1;
	private String name = null;
	private Object value = null;

	public Parameter(int position, Object val) throws SQLException {
		this(position, null, ParameterMetaData.parameterModeIn, val, DataType.getJdbcType(val), -1);
	}

	public Parameter(int position, String name, Object val) throws SQLException {
		this(position, name, ParameterMetaData.parameterModeIn, val, DataType.getJdbcType(val), -1);
	}

	public Parameter(int position, Object val, int sqlType) throws SQLException {
		this(position, null, ParameterMetaData.parameterModeIn, val, sqlType, -1);
	}

	public Parameter(int position, String name, Object val, int sqlType) throws SQLException {
		this(position, name, ParameterMetaData.parameterModeIn, val, sqlType, -1);
	}

	public Parameter(int position, int sqlType) throws SQLException {
		this(position, null, ParameterMetaData.parameterModeOut, null, sqlType, -1);
	}

	public Parameter(int position, String name, int sqlType) throws SQLException {
		this(position, name, ParameterMetaData.parameterModeOut, null, sqlType, -1);
	}

	public Parameter(int position, int sqlType, int scale) throws SQLException {
		this(position, null, ParameterMetaData.parameterModeOut, null, sqlType, scale);
	}

	public Parameter(int position, String name, int direction, Object val, int sqlType, int scale) throws SQLException {
		// Runs before the type is stored because a null value sets the type to NULL. For example,
		// (1, null, in, null, INTEGER, -1) ends as INTEGER, while passing OTHER leaves it as NULL.
		setValue(val);
		this.position = position;
		this.name = name;
		this.direction = direction;
		if (sqlType != Types.OTHER) {
			this.sqlType = sqlType;
		}
		// after the type, which decides whether the scale is kept
		setScale(scale);
	}

	/**
	 * Strips one pair of surrounding quotes when the first character is ' or ", and collapses
	 * doubled quotes of that kind first. For example, 'it''s' becomes it's. The last character is
	 * dropped without being checked.
	 */
	private static String unQuote(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		switch (s.charAt(0)) {
		case '"':
			s = s.replaceAll("\"\"", "\"");
			break;
		case '\'':
			s = s.replaceAll("''", "'");
			break;
		default:
			return s;
		}
		// A lone quote, or two quotes that collapse into one, yields the empty string.
		if (s.length() == 1) {
			return "";
		}
		return s.substring(1, s.length() - 1);
	}

	

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getDirection() {
		return this.direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public Object getValue() {
		// A NULL type hides any stored value, so a parameter built with a null value reads as null
		// even after its type is changed.
		if (this.value == null || this.sqlType == Types.NULL) {
			return null;
		} else if (this.value instanceof byte[]) {
			byte[] val = (byte[]) this.value;
			try {
				switch (this.sqlType) {
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
					return val;

				case Types.CHAR:
				case Types.NCHAR:
				case Types.LONGVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.NVARCHAR:
				case Types.VARCHAR:
					return new String(val, "UTF8");

				case Types.CLOB:
				case Types.NCLOB:
					return new SerialClob(new String(val, "UTF8").toCharArray());

				case Types.BLOB:
					return new SerialBlob(val);

				case Types.DATE:
				case Types.TIMESTAMP:
					return DateTime.dateFromByte(val);

				default:
					// ByteBuffer reads big-endian from the start of the array; for INTEGER, the
					// bytes 0,0,1,0 give 256. An array too short for the type throws, and the
					// catch below returns the raw bytes.
					ByteBuffer bb = ByteBuffer.wrap(val);
					switch (this.sqlType) {

					case Types.BIT:
					case Types.BOOLEAN:
						// Only a first byte of exactly 1 counts as true.
						return bb.get() == 1;
					case Types.TINYINT:
						return bb.get();

					case Types.SMALLINT:
						return bb.getShort();
					case Types.INTEGER:
						return bb.getInt();

					case Types.BIGINT:
						return bb.getLong();

					case Types.REAL:
						return bb.getFloat();

					case Types.NUMERIC:
					case Types.DECIMAL:
						// The decimal is read as a double, so its precision is that of a double.
						return BigDecimal.valueOf(bb.getDouble());

					case Types.FLOAT:
					case Types.DOUBLE:
						return bb.getDouble();

					case Types.TIME:
						return new Time(bb.getLong());
						
					}
				}
			} catch (Exception e) {
				// fall back to the raw value
			}
		}
		// Reached for non-byte[] values, for types with no case above, and after any conversion
		// error.
		return this.value;
	}

	public byte[] getBytes() {
		if (value == null) {
			return null;
		}
		return DataType.getBytes(value);
	}

	public void setValue(Object value) throws SQLException {
		if (value != null) {
			if (value instanceof String) {
				this.value = unQuote((String) value);
			} else if (value instanceof SQLData) {
				// Serialises the object through writeSQL into a JsonSQLOutput, so an SQLData value
				// is always stored as that output's string.
				JsonSQLOutput jsonOut = new JsonSQLOutput();
				((SQLData) value).writeSQL(jsonOut);
				this.value = jsonOut.toString();
			} else {
				this.value = value;				
			}
		} else {
			this.value = null;
			this.setSqlType(Types.NULL);
		}
	}

	public void setScale(int scale) {
		// A negative scale, or any type other than DECIMAL or NUMERIC, is ignored and the previous
		// scale stays. Calling this before the type is set therefore has no effect.
		if (scale >= 0 && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)) {
			this.scale = scale;
		}
	}

	public int getScale() {
		return scale;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Compares only the position. Two parameters at position 1 are equal whatever their name,
	 * value or direction.
	 */
	public boolean equals(Object obj) {
		if (obj != null && (obj instanceof Parameter)) {
			if (((Parameter) obj).getPosition() == this.position) {
				return true;
			}
		}
		return false;
	}

	public String getSql() {
		String dir = null;
		// Every direction other than out and inout, including unknown codes, renders as "in".
		switch (this.direction) {
		case ParameterMetaData.parameterModeInOut:
			dir = "inout";
			break;
		case ParameterMetaData.parameterModeOut:
			dir = "out";
			break;
		default:
			dir = "in";
		}
		return "[" + dir + ":" + DataType.getJdbcTypeName(this.sqlType) + "] " + String.valueOf(getValue());
	}
	
	public String toString() {
		// Unlike getSql, this prints the raw numeric direction and type codes.
		return "[" + this.position+":"+this.direction + ":" + this.sqlType + "] " + String.valueOf(getValue());
	}

}
