/*
 * Builds a create statement for one buffer, "create <buffer> set f1 = v1, f2 = v2". Field values
 * come either by name or as a column list followed by values in the same order.
 */
package ro.peltador.jdbc.call;

import java.sql.SQLException;
import java.util.ArrayList;

public class InsertStatement extends Statement implements IAssignStatement {
	protected Buffer buffer=null;
	private ArrayList<String> fields = null;
	private int fldIdx = 0;

	public InsertStatement() {
		this.type=Statement.TYPE_INSERT;
	}

	public void setBuffer(Buffer buffer) {
		this.buffer=buffer;
	}

	public void setBuffer(String name) {
		this.setBuffer(new Buffer(name));
	}

	public Buffer getBuffer() {
		return this.buffer;
	}

	public void assignField(String name, Object value) throws SQLException {
		if (this.buffer != null)
			this.buffer.addField(name,value);
	}

	public void addField(String name) {
		if (this.fields == null) this.fields = new ArrayList<String>();
		this.fields.add(name);
	}

	/**
	 * The nth value is paired with the nth name from addField. Values past the end of that list go
	 * in with a null name. With no buffer set, nothing is stored and the index does not move on.
	 */
	public void addValue(Object value) throws SQLException {
		if (this.buffer != null) {
			if (this.fields != null && this.fldIdx < this.fields.size()) {
				this.buffer.addField(this.fields.get(this.fldIdx),value);
			}
			else {
				this.buffer.addField(null,value);
			}
			
			++this.fldIdx;
		}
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
		StringBuffer sb = new StringBuffer();

		// Values are appended in their string form without quoting. With no fields, the result is
		// an empty string.
		for (Field f:this.getBuffer().getFields()){
			if (sb.length() == 0)
				sb.append("create ").append(this.getBuffer().getName()).append(" set ");
			else
				sb.append(", ");

			sb.append(f.getName()).append(" = ").append(f.getValue());
		}

		return sb.toString();
	}
}
