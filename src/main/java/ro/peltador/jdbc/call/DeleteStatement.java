/*
 * Builds a delete on one buffer, rendered as "delete <buffer name>" plus " where <filter>" when a
 * filter is set. A buffer must be set before getSql is called.
 */
package ro.peltador.jdbc.call;

public class DeleteStatement extends FilteredStatement implements IBatchStatement {
	public DeleteStatement() {
		this.type=Statement.TYPE_DELETE;
	}

	@Override
	public void setBuffer(String name){
		// Goes through the Buffer overload, which hands any filter set earlier to the new buffer.
		this.setBuffer(new Buffer(name));
	}

	/**
	 * Returns the prepared statement sql
	 * 
	 * @return the sql
	 * 
	 * @see ro.peltador.jdbc.call.Statement#getSql()
	 */
	@Override
	public String getSql(){
		StringBuffer sb=new StringBuffer("delete ").append(getBuffer().getName());
		Criteria filter = getFilter();
		if (filter != null) {
			sb.append(" where ").append(filter.toString());
		}

		return sb.toString();
	}
}
