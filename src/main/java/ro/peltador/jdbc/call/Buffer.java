package ro.peltador.jdbc.call;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ro.peltador.jdbc.util.Util;

/**
 * Encapsulates all required information to define a BUFFER in the Progress
 * OpenEdge API Call Syntax. Instances of this class are mutable and not
 * thread-safe.
 */
public final class Buffer {

	public static final int SELECT_EACH = 0;
	public static final int SELECT_FIRST = 1;
	public static final int SELECT_LAST = 2;

	public static final int JOIN_INNER = 0;
	public static final int JOIN_OUTER = 1;
	public static final int JOIN_LEFT_OUTER = 2;

	public static final String DEFAULT_SCHEMA = "PUB.";

	// Select modes
	private final static HashMap<String, Integer> selectTypeMap =
		new HashMap<String, Integer>();

	// Join types
	private static final HashMap<Integer, String> joinTypeMap =
		new HashMap<Integer, String>();

	// The name of the table to be accesed
	private String name = null;

	// The alias of the buffer. This is used to identify the columns belonging
	// to this very buffer
	private String alias = null;

	// Select type. By default it's EACH, so all records are retrieved
	private int selectType = SELECT_EACH;

	// Select string for Buffer.toString() method
	private String selectName = "each";
	// Join type. By default INNER
	private int joinType = JOIN_INNER;

	// Join of table used by the WHERE clause
	private String joinOfBuffer = null;

	// Use index for this buffer
	private String useIndex = null;

	// Are we going to select all fields or just some, or all except some?
	private boolean exceptFields = false;

	// What fields to return from the database
	private List<Field> fields = null;

	// Should the script provide an ALL Fields buffer or not?
	private boolean allFields = false;

	// Restrictions applied to this buffer
	private Criteria filter = null;

	// Static initializer
	static {
		// Keys are lower case because setSelectType lowercases its argument before the lookup.
		selectTypeMap.put("each", SELECT_EACH);
		selectTypeMap.put("first", SELECT_FIRST);
		selectTypeMap.put("last", SELECT_LAST);
		// INNER maps to an empty string, so an inner join renders as just "of <buffer>".
		joinTypeMap.put(JOIN_INNER, "");
		joinTypeMap.put(JOIN_OUTER, "outer-join");
		joinTypeMap.put(JOIN_LEFT_OUTER, "left outer-join");
	}

	public Buffer() {

	}

	public Buffer(String name) {
		setName(name);
	}

	/**
	 * Null is ignored. Only the exact upper-case PUB. prefix is removed, after unquoting.
	 * getBufferName instead strips any prefix up to the first dot.
	 */
	public void setName(String name) {
		if (name == null)
			return;

		// Unquote this name, if necessary
		name = Util.unQuote(name);
		// If name starts with the default PUB. schema prefix, remove it
		this.name = (name.startsWith(DEFAULT_SCHEMA) ? name
			.substring(DEFAULT_SCHEMA.length())
			: name);
	}

	public String getName() {
		return name;
	}

	/**
	 * @param exceptFields
	 *          The exceptFields to set.
	 */
	public void setExceptFields(boolean exceptFields) {
		this.exceptFields = exceptFields;
	}

	/**
	 * @return Returns the exceptFields.
	 */
	public boolean isExceptFields() {
		return exceptFields;
	}

	public void addField(String fldName) throws SQLException {
		addField(new Field(fldName));
	}

	/**
	 * String values are unquoted before storing. Other types are kept as given.
	 */
	public void addField(String fldName, Object fldVal) throws SQLException {
		// strings and similar must be unquoted
		if (fldVal instanceof String)
			fldVal = Util.unQuoteValue(fldVal.toString());
		addField(new Field(fldName, fldVal));
	}

	public void addField(Field fld) throws SQLException {
		// Once all fields are selected, further fields are ignored.
		if (fld == null || isAllFields())
			return;
		// The field is tagged with this buffer's alias, or the table name when no alias is set.
		fld.setBuffer(getAlias());
		// is this an "all fields" selection?
		if (fld.getName() != null && fld.getName().equals("*")
			&& fld.getAggFunction() == null) {
			// A bare * with no aggregate switches to all fields and clears any fields collected so
			// far.
			setAllFields(true);
		} else {
			if (fields == null)
				fields = new ArrayList<Field>();
			if (fld.getAlias() != null && fields.contains(fld))
				throw new SQLException(
					"Field already present in fields selection: " + fld.getAlias());
			// Positions are 1-based, and getFieldsClause relies on them to place the commas.
			fld.setPosition(fields.size() + 1);
			fields.add(fld);
		}
	}

	public void setSelectType(String selectType) {
		// set the descriptive name as well as the selection mode value
		selectType = selectType.toLowerCase();
		// Unknown modes are ignored and the previous mode is kept.
		if (selectTypeMap.containsKey(selectType)) {
			this.selectName = selectType;
			this.selectType = selectTypeMap.get(selectType);
		}
	}

	public int getSelectType() {
		return selectType;
	}

	/**
	 * @param joinType
	 *          The joinType to set.
	 */
	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}

	/**
	 * @return Returns the joinType.
	 */
	public int getJoinType() {
		return joinType;
	}

	/**
	 * @param joinOfBuffer
	 *          The joinOfBuffer to set.
	 */
	public void setJoinOfBuffer(String joinOfBuffer) {
		this.joinOfBuffer = joinOfBuffer;
	}

	/**
	 * @return Returns the joinOfBuffer.
	 */
	public String getJoinOfBuffer() {
		return joinOfBuffer;
	}

	/**
	 * @param useIndex
	 *          The useIndex to set.
	 */
	public void setUseIndex(String useIndex) {
		this.useIndex = useIndex;
	}

	/**
	 * @return Returns the useIndex.
	 */
	public String getUseIndex() {
		return useIndex;
	}

	/**
	 * @return the restrictions applied to this buffer
	 */
	public Criteria getFilter() {
		return filter;
	}

	/**
	 * Where clauses are always ANDED.
	 *
	 * @param c
	 *          The filter to set.
	 */
	public void setFilter(Criteria c) {
		if (c == null) {
			return;
		}
		if (filter == null) {
			filter = c;
		} else {
			// Each further filter is ANDed with the existing one: setting a then b gives a
			// LogicalCriteria of a AND b.
			filter = new LogicalCriteria(filter, LogicalCriteria.AND, c);
		}
	}

	/**
	 * The alias provided will be stripped of the actual database schema, as
	 * the schema itself is not of any value to the driver.
	 *
	 * @param alias
	 *          the alias to set
	 */
	public void setAlias(String alias) {
		// The alias keeps only the part after the first dot: "pub.cust" becomes "cust".
		this.alias = getBufferName(alias);
	}

	public String getAlias() {
		// Falls back to the table name, so a buffer without an explicit alias still has one.
		return alias != null ? alias : getBufferName(name);
	}

	public boolean hasFields() {
		return allFields || (fields != null && fields.size() > 0);
	}

	public Collection<Field> getFields() {
		return fields;
	}

	/**
	 * Sets whether all fields are selected; enabling it clears any explicitly
	 * selected fields.
	 *
	 * @param allFields
	 *          the allFields to set
	 */
	public void setAllFields(boolean allFields) {
		if (allFields && fields != null) {
			fields.clear();
		}
		this.allFields = allFields;
	}

	/**
	 * @return the allFields
	 */
	public boolean isAllFields() {
		return allFields;
	}

	// Returns the join, WHERE and USE-INDEX clauses of this buffer
	public String getWhereClause() {
		// Every part but the join starts with a space. trim() removes the leading space left by an
		// inner join or no join, giving e.g. "of Order where x = 1".
		String where = "";
		if (joinOfBuffer != null)
			where += (joinTypeMap.get(joinType) + " of " + joinOfBuffer);
		if (filter != null)
			where += " where " + filter.toString();
		if (useIndex != null)
			where += " use-index " + useIndex;
		return where.trim();
	}

	// Returns the fields clause of this buffer, with its "fields" or "except" prefix
	public String getFieldsClause() {
		// Empty when all fields are selected or none were added, so toString then adds no fields
		// clause.
		if (allFields || fields == null || fields.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer((exceptFields ? "except" : "fields")
			+ " (");
		for (Field field : fields) {
			if (field.getPosition() > 1)
				sb.append(", ");
			sb.append(field.getAlias());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns the string representation of this buffer, including any WHERE
	 * clause and any fields clause.
	 */
	@Override
	public String toString() {
		// Gives e.g. "each Customer as c fields (Name, City) where Balance > 0".
		StringBuffer sb = new StringBuffer(selectName + " " + getName());
		String append = null;
		if (alias != null) {
			sb.append(" as " + alias);
		}
		if (!(append = getFieldsClause()).isEmpty()) {
			sb.append(" " + append);
		}
		if (!(append = getWhereClause()).isEmpty()) {
			sb.append(" " + append);
		}
		return sb.toString();
	}

	/**
	 * Returns the buffer name, as obtained from a fully-qualified table name.
	 * The name is unquoted and any schema prefix is removed.
	 *
	 * @param fullName
	 *          the full name of a table in the form [pub.] table
	 * @return the table name
	 */
	private String getBufferName(final String fullName) {
		if (fullName == null) {
			return null;
		}
		final String unquotedName = Util.unQuote(fullName);
		// Only the first dot splits, so "a.b.c" gives "b.c".
		final int sepIdx = unquotedName.indexOf(".");
		return sepIdx > -1 ? unquotedName.substring(sepIdx + 1) : unquotedName;
	}
}
