/*
 * An update of a single buffer: assignments are stored as fields of that buffer, and the inherited
 * filter becomes the where clause. getSql renders "update <name> set a = 1, b = 2 where <filter>".
 */
package ro.peltador.jdbc.call;

import java.sql.SQLException;

public class UpdateStatement extends FilteredStatement implements IAssignStatement {

	public UpdateStatement() {
		this.type = Statement.TYPE_UPDATE;
	}
	
	public void setBuffer(String name) {
		setBuffer(new Buffer(name));	
	}

	public void assignField(String name, Object value) throws SQLException {
		// Assignments made before a buffer is set are dropped silently.
		if (buffer != null) {
			buffer.addField(name, value);
		}
	}

	public String getSql() {
		StringBuffer sb = new StringBuffer();
		// The "update ... set" prefix comes with the first field. With no fields the text is
		// empty, or just the where clause.
		for (Field f : getBuffer().getFields()) {
			if (sb.length() == 0) {
				sb.append("update ").append(getBuffer().getName()).append(" set ");
			} else {
				sb.append(", ");
			}
			sb.append(f.getName()).append(" = ").append(f.getValue());
		}
		Criteria filter = getFilter();
		if (filter != null) {
			sb.append(" where ").append(filter.toString());
		}
		return sb.toString();
	}

}
