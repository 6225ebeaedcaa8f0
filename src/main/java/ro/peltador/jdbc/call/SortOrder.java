/*
 * Pairs a field with a sort direction. toString gives "<DB name> asc" or "<DB name> desc", which
 * SelectStatement joins into its sort clause.
 */
package ro.peltador.jdbc.call;

public class SortOrder {

	private Field field = null;
	private boolean desc = false;

	public SortOrder(Field field, boolean desc) {
		this.field = field;
		this.desc = desc;
	}

	public Field getField() {
		return field;
	}

	/**
	 * Changes the qualifier on the shared Field object itself, not on a copy.
	 */
	public void setFieldBuffer(Buffer buffer) {
		field.setBuffer(buffer.getAlias());	
	} 
	
	public String getFieldName() {
		return field.getDBName();
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public boolean isDesc() {
		return desc;
	}

	public String toString() {
		return field.getDBName() + (desc ? " desc" : " asc");
	}
}
