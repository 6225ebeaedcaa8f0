/*
 * Membership condition whose right operand is a list, rendered as an OR chain of equality tests.
 * For example, left state with values MA and NY gives "(state = MA or state = NY)", with "NOT " in
 * front when negated. The stored operator is not used in this text.
 */
package ro.peltador.jdbc.call;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InCriteria extends Criteria {
	public InCriteria(){}

	public InCriteria(Object leftOperand,String operator,Object rightOperand) {
		super(leftOperand, operator, rightOperand);
	}

	public void addRightOperand(Object rightOperand) {
		@SuppressWarnings("unchecked")
		List<Object> inList = (List<Object>) getRightOperand();
		if (inList == null) {
			inList = new ArrayList<Object>();
			inList.add(rightOperand);
			super.setRightOperand(inList);
		}
		else {
			inList.add(rightOperand);
		}
	}

	/**
	 * A scalar, including one given to the constructor, is appended to the list, which is created
	 * on first use. Appended values skip the String unquoting that Criteria applies to single
	 * operands.
	 */
	@Override
	public void setRightOperand(Object rightOperand) {
		if (rightOperand instanceof List<?>) {
			super.setRightOperand(rightOperand);
		}
		else {
			addRightOperand(rightOperand);
		}
	}

	@Override
	public String getRightString(){
		return StringUtils.join((List<?>) getRightOperand(), ',');
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		String ret = (isOperatorNegated() ? "NOT " : "") + "(";

		boolean first = true;
		List<Object> inList = (List<Object>)getRightOperand();
		for (Object op:inList) {
			if (!first) 
				ret += " or ";

			first=false;

			ret += getLeftString() + " = " + getOperandString(op);
		}

		return ret + ")";
	}
}
