/*
 * Collects IBatchStatement entries in insertion order under the batch statement type, and joins
 * their SQL into one script.
 */
package ro.peltador.jdbc.call;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a batch of SQL statements.
 */
public class BatchStatement extends Statement {

	private ArrayList<IBatchStatement> statements = null;

	public BatchStatement() {
		super();
		this.type = Statement.TYPE_BATCH;
	}

	public void addStatement(IBatchStatement stm) {
		// Null entries are ignored, so getNumStatements counts only the statements actually added.
		if (stm == null) {
			return;
		}
		if (statements == null) {
			statements = new ArrayList<IBatchStatement>();
		}
		statements.add(stm);
	}

	public int getNumStatements() {
		return statements == null ? 0 : statements.size();
	}

	public IBatchStatement getStatement(int pos) {
		// An out-of-range position returns null instead of throwing.
		return (pos >= 0 && pos < getNumStatements()) ?
			statements.get(pos) : null;
	}

	public List<IBatchStatement> getStatements() {
		// This is the live list, or null when nothing has been added.
		return statements;
	}

	/* (non-Javadoc)
	 * @see ro.peltador.jdbc.call.Statement#getSql()
	 */
	@Override
	public String getSql() {
		final StringBuffer sb = new StringBuffer();

		if (getNumStatements() == 0) {
			return "";
		}
		for (IBatchStatement stm : statements) {
			// Each statement ends with ";\n", so two statements A and B give "A;\nB;\n".
			sb.append(stm.getSql()).append(";\n");
		}
		return sb.toString();
	}

}
