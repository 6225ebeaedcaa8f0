package ro.peltador.jdbc.call;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import ro.peltador.jdbc.util.Util;

/**
 * Builds a "call <procedure> (p1, p2, ...)" statement from an ordered list of parameters.
 * Parameter positions are 1-based.
 */
public class CallStatement extends Statement {
	private List<Parameter> params = null;
	private String procedureName = null;

	/**
	 * Parameter IO direction
	 * 
	 */
	private enum Direction {
		IN("in"), OUT("out"), INOUT("inout");

		private final String text;

		Direction(final String text) {
			this.text = text;
		}

		/* (non-Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			return text;
		}
	}
	/**
	 * 4GL parameter type mapping
	 * 
	 */
	private enum AblType {
		/**
		 * Names are matched with valueOf after upper-casing, so a new 4GL type needs both a
		 * constant here and a case in getSqlType.
		 */
		CHARACTER("character"), LONGCHAR("longchar"), INTEGER("integer"), INT64(
				"int64"), DECIMAL("decimal"), LOGICAL("logical"), DATE("date"), DATETIME(
				"datetime"), TABLE("table"), DATASET("dataset");

		private final String text;

		AblType(final String text) {
			this.text = text;
		}

		/* (non-Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			return text;
		}
		
	}


	/**
	 * Statement constructor sets statement {@link Statement#type}
	 */
	public CallStatement() {
		this.type = Statement.TYPE_SPCALL;
	}

	/**
	 * Get parameter value by position
	 * 
	 * @param parameterIndex
	 *          {@link Parameter#position}
	 * @return parameter value object
	 * @throws IndexOutOfBoundsException
	 */
	public Object getParameter(int parameterIndex)
			throws IndexOutOfBoundsException {
		// Positions are 1-based, so index 1 reads the first entry. With no parameters added this
		// returns null, while an out-of-range index on an existing list throws
		// IndexOutOfBoundsException.
		return params == null ? null : params.get(parameterIndex - 1).getValue();
	}

	/**
	 * @return {@link #procedureName}
	 */
	public String getProcedureName() {
		return procedureName;
	}

	/**
	 * Sets parameter value
	 * 
	 * @param parameterIndex
	 *          {@link Parameter#position}
	 * @param val
	 *          parameter value
	 * @throws IndexOutOfBoundsException
	 * @throws SQLException
	 */
	public void setParameter(int parameterIndex, Object val)
			throws IndexOutOfBoundsException, SQLException {

		// getParameterObj returns null both before any parameter exists and for an out-of-range
		// index, so both cases surface as SQLException.
		Parameter p = getParameterObj(parameterIndex);
		if (p != null) {
			p.setValue(val);
		} else {
			throw new SQLException("Invalid parameter index");
		}
	}

	/**
	 * Sets parameter value as byte array
	 * 
	 * @param parameterIndex
	 *          {@link Parameter#position}
	 * @param sqlType
	 *          parameter type. Valid values are the static fields from
	 *          {@link Types}
	 * @param val
	 *          parameter value
	 * @throws IndexOutOfBoundsException
	 * @throws SQLException
	 */
	public void setParameter(int parameterIndex, int sqlType, byte[] val)
			throws IndexOutOfBoundsException, SQLException {

		Parameter p = getParameterObj(parameterIndex);
		if (p != null) {
			p.setValue(val);
			// Types.NULL means "keep the type the parameter already has".
			if (sqlType != Types.NULL)
				p.setSqlType(sqlType);
		} else {
			throw new SQLException("Invalid parameter index");
		}
	}

	/**
	 * Registers IO direction
	 * 
	 * @param parameterIndex
	 *          {@link Parameter#position}
	 * @throws SQLException
	 */
	public void registerOutputParameter(int parameterIndex) throws SQLException {
		Parameter p = getParameterObj(parameterIndex);
		if (p != null) {
			// Only a parameter still marked IN is changed, so OUT and INOUT parameters keep their
			// direction. A value already set makes it INOUT, otherwise OUT, so set the value
			// before registering an in/out parameter.
			if (p.getDirection() == ParameterMetaData.parameterModeIn)
				if (p.getValue() == null)
					p.setDirection(ParameterMetaData.parameterModeOut);
				else
					p.setDirection(ParameterMetaData.parameterModeInOut);
		} else {
			throw new SQLException("Invalid parameter index");
		}
	}

	/**
	 * @param parameterIndex
	 *          {@link Parameter#position}
	 * @return the parameter, or null if there is none at that position
	 */
	public Parameter getParameterObj(int parameterIndex) {
		// Catching every exception covers both a null list and a bad index, and both give null.
		try {
			return params.get(parameterIndex - 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set procedure name
	 * 
	 * @param procName
	 */
	public void setProcedureName(String procName) {
		this.procedureName = Util.unQuote(procName);
	}

	/**
	 * add an {@code IN} parameter
	 * 
	 * @param val
	 * @throws SQLException
	 */
	public void addParameter(Object val) throws SQLException {
		addParameter(val, "");
	}

	/**
	 * adds an {@code IN} parameter
	 * 
	 * @param pos
	 *          {@link Parameter#position}
	 * @param val
	 *          parameter value
	 * @throws SQLException
	 */
	public void addParameter(int pos, Object val) throws SQLException {
		addParameter(pos, val, "");
	}

	/**
	 * add an {@code IN} named parameter.
	 * 
	 * Position is calculated based on current parameter count
	 * 
	 * @param val
	 *          parameter value
	 * @param name
	 *          parameter name
	 * @throws SQLException
	 */
	public void addParameter(Object val, String name) throws SQLException {
		// Position is the current count plus one, so successive appends get positions 1, 2, 3.
		addParameter((params == null ? 0 : params.size()) + 1, val, name);
	}

	/**
	 * adds a parameter
	 * 
	 * @param pos
	 *          parameter position
	 * @param val
	 *          parameter value
	 * @param name
	 *          parameter name
	 * @throws SQLException
	 */
	public void addParameter(int pos, Object val, String name)
			throws SQLException {
		if (params == null) {
			params = new ArrayList<Parameter>();
		}

		// Entries are kept in call order whatever pos is, and getSql emits them in list order.
		params.add(new Parameter(pos, name, val));
	}

	/**
	 * @return {@link #params}
	 */
	public List<Parameter> getParameters() {
		return params;
	}

	/**
	 * Remove all statement parameters
	 */
	public void clearParameters() {
		// The list instance is kept, so later adds reuse it.
		if (this.params != null){
			this.params.clear();
		}
	}

	/**
	 * @return number of parameters
	 */
	public int getNumParameters() {
		return params != null ? params.size() : 0;
	}

	/**
	 * If specified procedure is not fully qualified, prefix it with the default
	 * catalog
	 */
	public void setDefaultCatalog(String catalog) {
		// Requires setProcedureName first. A null catalog or a name already containing a dot is
		// left unchanged. For example, catalog "sports" and "getOrder" give "sports.getOrder".
		if (catalog != null && !this.procedureName.contains("."))
			this.procedureName = catalog + "." + this.procedureName;
	}

	/**
	 * Returns the prepared statement sql
	 * 
	 * @return the sql
	 * 
	 * @see ro.peltador.jdbc.call.Statement#getSql()
	 */
	@Override
	public String getSql() {
		StringBuffer sb = new StringBuffer("call " + procedureName);
		// Without parameters the text is just "call <name>", with no parentheses.
		if (params != null && params.size() > 0) {
			sb.append(" (");
			for (Parameter p : params) {
				// The separator depends on the parameter's place in the list.
				if (p != params.get(0)) {
					sb.append(", ");
				}
				sb.append(p.getSql());
			}
			sb.append(")");
		}

		return sb.toString();
	}

	/**
	 * Add indexed parameter
	 * 
	 * @param dir
	 *          direction
	 * @param type
	 *          4GL parameter type
	 * @param val
	 *          parameter value
	 * @throws SQLException
	 *           if parameter cannot be added
	 */
	public void addParameter(String dir, String type, Object val)
			throws SQLException {
		// The value is appended first and then fetched back by count as the last parameter, so
		// direction and type apply to it.
		addParameter(val);

		if (dir != null || type != null) {
			Parameter param = getParameterObj(getNumParameters());
			try {
				// Matching is case-insensitive. A null or unknown direction throws inside the try
				// and is ignored, leaving the parameter's default direction.
				Direction pdir = Direction.valueOf(dir.toUpperCase());
				switch (pdir) {
				case IN:
					param.setDirection(ParameterMetaData.parameterModeIn);
					break;
				case OUT:
					param.setDirection(ParameterMetaData.parameterModeOut);
					break;
				case INOUT:
					param.setDirection(ParameterMetaData.parameterModeInOut);
					break;
				}
			} catch (Exception e) {
				/*
				 * default
				 */
			}

			int sqlType = getSqlType(type);
			// getSqlType returns Types.OTHER for null or unknown names, so an unrecognised type
			// leaves the SQL type unchanged.
			if (sqlType != Types.OTHER)
				param.setSqlType(sqlType);
		}
	}

	/**
	 * Converts 4GL type name to JDBC type set.
	 * 
	 * Types not found in {@link AblType} are mapped to OTHER(1111)
	 * 
	 * @param type
	 *          4GL TypeName
	 * @return JDBC type
	 */
	private int getSqlType(String type) {
		// Upper-casing lets "Character" and "CHARACTER" both map to VARCHAR. A null name throws
		// here and falls through to OTHER.
		try {
			AblType ablType = AblType.valueOf(type.toUpperCase());
			switch (ablType) {
			case CHARACTER:
				return Types.VARCHAR;
			case LONGCHAR:
				return Types.LONGVARCHAR;
			case INTEGER:
				return Types.INTEGER;
			case INT64:
				return Types.BIGINT;
			case DECIMAL:
				return Types.DECIMAL;
			case LOGICAL:
				return Types.BOOLEAN;
			case DATE:
				return Types.DATE;
			case DATETIME:
				return Types.TIMESTAMP;
			case TABLE:
				// table parameters in catalog are interpreted as structs
				return Types.STRUCT;
			case DATASET:
				return Types.DATALINK;
			}
		} catch (Exception e) {
			/*
			 * default
			 */
		}

		return Types.OTHER;
	}
}
