/*
 * Holds one column reference with an optional buffer qualifier, array extent, alias, aggregate and
 * value. It produces the name forms callers need: the full name with extent and aggregate, the
 * buffer-qualified name, and the alias. Equality goes by alias.
 */
package ro.peltador.jdbc.call;

import ro.peltador.jdbc.util.Util;

public class Field {
	private String name  =null;
	private String buffer=null;
	private String alias =null;
	private String aggFunction=null;
	private String dbFunction=null;
	private Object value =null;
	private int position = 0;
	private int extent   = 0;


	public Field() {
	}

	public Field(String name) {
		setName(name);
	}

	public Field(String name, Object val) {
		setName(name);
		this.value = val;
	}

	/**
	 * A null name leaves every field untouched. When the field part contains "[", the text before
	 * it becomes the name and the text between "[" and "]" is parsed as the extent. A non-numeric
	 * extent throws NumberFormatException from setExtent.
	 */
	public void setName(String name) {
		if (name != null) {
			String fieldName = Util.getFieldName(name).trim();
			if (Util.numEntries(fieldName, "\\[") == 1) {
				this.name = fieldName;
			}
			else {
				this.name = Util.entry(1, fieldName, "\\[").trim();
				setExtent(Util.entry(1, Util.entry(2, fieldName, "\\["), "]"));
			}

			setBuffer(Util.getBufferName(name));
		}
	}

	public String getFullName() {
		// Extent 0 means no subscript. Example: name qty, extent 2 and aggregate sum give
		// "sum(qty[2])".
		String ret = this.extent == 0 ? this.name : this.name + "[" + this.extent + "]";
		return aggFunction != null ? aggFunction + "(" + ret + ")" : ret;
	}

	public String getName() {
		return name;
	}

	/**
	 * Uses the bare name, without extent or aggregate.
	 */
	public String getDBName() {
		return this.buffer == null ? name : this.buffer + "." + name;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer != null ? Util.unQuote(buffer).trim() : null;
	}

	public String getBuffer() {
		return buffer;
	}

	public boolean isAggFunctionSet() {
		if (aggFunction != null) return true;
		return false;
	}

	public void setAggFunction(String aggFunction) {
		this.aggFunction = aggFunction;
	}

	public String getAggFunction() {
		return aggFunction;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setAlias(String alias) {
		this.alias = alias != null ? alias.trim() : null;		
	}

	/**
	 * Falls back to the full name, so two fields without aliases are equal when their full names
	 * match.
	 */
	public String getAlias() {
		if (alias != null) {
			return this.alias;
		}
		else {
			return getFullName();
		}
	}

	@Override
	public String toString() {
		String ret = this.alias != null ? this.alias + ":" : "";
		ret += getFullName();
		return ret + " = " + (this.value == null ? "null" : this.value);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getDbFunction() {
		return dbFunction;
	}

	public void setDbFunction(String dbFunction) {
		this.dbFunction = dbFunction;
	}

	public void setExtent(String extent) {
		this.extent = Integer.parseInt(extent);
	}

	public int getExtent(){
		return extent;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Another Field matches on alias. Any other object matches when its toString equals this
		// alias.
		if (obj instanceof Field) {
			return this.getAlias().equals(((Field)obj).getAlias());
		}
		else {
			return obj.toString().equals(this.getAlias());
		}
	}
}
