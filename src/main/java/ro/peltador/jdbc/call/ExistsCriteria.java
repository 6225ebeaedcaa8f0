/*
 * Existence condition whose operator is limited to FIND-UNIQUE or FIND-FIRST. Any other value
 * given to setOperator is ignored, and an operator that was never set reads as FIND-UNIQUE.
 */
package ro.peltador.jdbc.call;

public class ExistsCriteria extends SimpleCriteria {
	public final static String OP_CAN_FIND       ="FIND-UNIQUE";
	public final static String OP_CAN_FIND_FIRST ="FIND-FIRST";

	public ExistsCriteria(){
	}

	public void setUnique(boolean unique){
		this.setOperator(unique ? OP_CAN_FIND : OP_CAN_FIND_FIRST);
	}

	@Override
	public void setOperator(String operator){
		if (OP_CAN_FIND.equals(operator) || OP_CAN_FIND_FIRST.equals(operator)) {
			super.setOperator(operator);
		}
	}

	@Override
	public String getOperator(){
		return (super.getOperator() != null ? super.getOperator() : OP_CAN_FIND);
	}
}
