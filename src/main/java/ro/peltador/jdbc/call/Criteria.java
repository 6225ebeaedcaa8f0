/*
 * Builds filter conditions as operand, operator and operand triples and renders them as text
 * through toString. Null operands print as "?", and Date operands print in the form
 * DateTime.dateToABL gives. String operands are unquoted when they are set, so they are stored
 * unquoted. The static and/or helpers join two conditions into a LogicalCriteria. The group flag
 * wraps the text in parentheses, and the negation flag puts "NOT " before it.
 */
package ro.peltador.jdbc.call;

import java.sql.Date;
import java.util.UUID;

import ro.peltador.jdbc.util.DateTime;
import ro.peltador.jdbc.util.Util;

public class Criteria {
	public final static String	EQ				="=";
	public final static String	NE				="<>";
	public final static String	GT				=">";
	public final static String	GE				=">=";
	public final static String	LT				="<";
	public final static String	LE				="<=";
	public final static String	MATCHES			="MATCHES";
	public final static String	BEGINS			="BEGINS";

	/**
	 * Toggled rather than assigned by setOperatorNegated.
	 */
	protected boolean			operatorNegated	=false;
	protected String			operator		=null;
	protected Object			leftOperand		=null;
	protected Object			rightOperand	=null;
	private boolean				group			=false;
	private String				guid			=null;

	public Criteria() {
	}

	public Criteria(Object leftOperand, String operator, Object rightOperand) {
		this.setLeftOperand(leftOperand);
		this.setOperator(operator);
		this.setRightOperand(rightOperand);
	}

	public void setOperator(String operator){
		this.operator=operator;
	}

	public String getOperator(){
		return this.operator;
	}

	public void setLeftOperand(Object leftOperand){
		this.leftOperand=getOperand(leftOperand);
	}

	public Object getLeftOperand(){
		return this.leftOperand;
	}

	public String getLeftString() {
		return getOperandString(this.leftOperand);
	}

	public void setRightOperand(Object rightOperand){
		this.rightOperand=getOperand(rightOperand);
	}

	public Object getRightOperand(){
		return this.rightOperand;
	}

	public String getRightString() {
		return getOperandString(this.rightOperand);
	}

	/**
	 * Passing true flips the flag and passing false leaves it alone, so two calls with true give
	 * false again.
	 */
	public void setOperatorNegated(boolean operatorNegated) {
		if (operatorNegated) this.operatorNegated = !this.operatorNegated;
	}

	public boolean isOperatorNegated(){
		return this.operatorNegated;
	}

	public void setGroup(boolean group){
		this.group=group;
	}

	public boolean isGroup(){
		return this.group;
	}

	@Override
	public String toString(){
		// Example: left custnum, operator ">", right 5, grouped and negated gives "NOT (custnum >
		// 5)". The operator is upper-cased. A null right operand leaves an empty slot after the
		// operator, while a null left operand prints "?".
		return new StringBuilder()
			.append((this.operatorNegated ? "NOT " : ""))
			.append((this.group ? "(" : ""))
			.append(getLeftString())
			.append(" ")
			.append(this.operator != null ? getOperator().toUpperCase() : "")
			.append(" ")
			.append(this.rightOperand != null ? getRightString() : "")
			.append((this.group ? ")" : ""))
			.toString();
	}

	protected String getOperandString(Object operand) {
		if (operand == null)
			return "?";
		else if (operand instanceof Date)
			return DateTime.dateToABL((Date) operand);
		else
			return operand.toString();
	}

	/**
	 * Only String operands are changed; every other type is stored as given.
	 */
	protected Object getOperand(Object operand) {
		if (operand instanceof String) {			
			return Util.unQuoteValue(operand.toString());
		}
		
		return operand;
	}

	/**
	 * Returns null only when both sides are null. When one side is null, the other comes back
	 * unchanged rather than wrapped.
	 */
	public static Criteria and(Criteria left,Criteria right){
		if (left == null && right == null) return null;
		if (left != null && right != null) return new LogicalCriteria(left,LogicalCriteria.AND,right);
		return (left == null ? right : left);
	}

	public static Criteria or(Criteria left,Criteria right){
		if (left == null && right == null) return null;
		if (left != null && right != null) return new LogicalCriteria(left,LogicalCriteria.OR,right);
		return (left == null ? right : left);
	}

	/**
	 * Created on the first call and then kept, so the value stays the same for the life of the
	 * object.
	 */
	public String getGuid() {
		if (this.guid == null)
			this.guid = UUID.randomUUID().toString();
		
		return this.guid;
	}
}
