/*
 * A criterion that rewrites an SQL "like" into the "matches" form. The operator is returned as
 * "matches", and each % in the right operand becomes *, so name like 'A%' renders as matches with
 * 'A*'.
 */
package ro.peltador.jdbc.call;

public class SimpleCriteria extends Criteria {
	private final static String SQL_MATCH = "like";
	private final static String SQL_MATCH_WCARD = "%";

	private final static String ABL_MATCH = "matches";
	private final static String ABL_MATCH_WCARD = "*";

	public SimpleCriteria() {
		super();
	}

	public SimpleCriteria(Object leftOperand, String operator, Object rightOperand) {
		super(leftOperand, operator, rightOperand);
	}

	public String getOperator() {
		String oper = super.getOperator();
		return SQL_MATCH.equalsIgnoreCase(oper) ? ABL_MATCH : oper;
	}

	public String getRightString() {
		String val = super.getRightString();
		// Tests the parent's operator, because this class's getOperator has already replaced
		// "like".
		if (SQL_MATCH.equalsIgnoreCase(super.getOperator())) {
			return val.replaceAll(SQL_MATCH_WCARD, ABL_MATCH_WCARD);
		}
		return val;
	}
}
