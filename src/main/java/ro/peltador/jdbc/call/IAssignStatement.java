/*
 * Batch statement that also takes field values assigned by name.
 */
package ro.peltador.jdbc.call;

import java.sql.SQLException;

public interface IAssignStatement extends IBatchStatement {
	void assignField(String name, Object value) throws SQLException;
}
