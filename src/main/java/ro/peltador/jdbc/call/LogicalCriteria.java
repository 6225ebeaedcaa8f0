/*
 * Combines two conditions with AND or OR. Both operands must be Criteria, and the setters ignore
 * anything else.
 */
package ro.peltador.jdbc.call;

public class LogicalCriteria extends Criteria {
	public final static String AND="AND";
	public final static String OR="OR";

	public LogicalCriteria() {}

	public LogicalCriteria(Criteria leftOperand,String operator,Criteria rightOperand) {
		super(leftOperand,operator,rightOperand);
	}

	public void setLeftOperand(Object leftOperand) {
		if (leftOperand instanceof Criteria) {
			this.leftOperand=leftOperand;
		}
	}

	public Criteria getLeftOperand() {
		return (Criteria)this.leftOperand;
	}

	public void setRightOperand(Object rightOperand) {
		if (rightOperand instanceof Criteria) {
			this.rightOperand=rightOperand;
		}
	}

	public Criteria getRightOperand() {
		return (Criteria)this.rightOperand;
	}

	/**
	 * With no right operand yet, c becomes the right operand. Otherwise the right operand is
	 * replaced by (right AND c) and the operator stays, so a OR b followed by addAnd(c) gives a OR
	 * (b AND c).
	 */
	public void addAnd(Criteria c) {
		if (this.rightOperand == null) {
			this.operator=AND;
			this.rightOperand=c;
		}
		else {
			LogicalCriteria l=new LogicalCriteria((Criteria)this.rightOperand,AND,c);
			this.rightOperand=l;
		}
		
	}

	/**
	 * Nests the same way as addAnd, using OR.
	 */
	public void addOr(Criteria c) {
		if (this.rightOperand == null) {
			this.operator=OR;
			this.rightOperand=c;
		}
		else {
			LogicalCriteria l=new LogicalCriteria((Criteria)this.rightOperand,OR,c);
			this.rightOperand=l;
		}
	}
}
