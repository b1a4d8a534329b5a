/*
 * Compares two child nodes with one relational operator. Its text form is the left side, the
 * operator's constant name and the right side, separated by spaces.
 */
package com.dortaro.moca.segments.ql;

public class RelNode implements Node {
	
	private Node _left;
	private RelOp _op;
	private Node _right;
	
	protected RelNode(Node left, RelOp op, Node right) {
		_left = left;
		_op = op;
		_right = right;
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Value leftVal = _left.eval(ctx);
		Value rightVal = _right.eval(ctx);
		// Both sides are evaluated before the switch. Only six operators map to Value comparisons;
		// any other RelOp, such as In or Like, prints a message to standard error and yields
		// Value.NULL.
		switch (_op) {
		case Equals:
			return leftVal.isEqualTo(rightVal);
		case Lt:
			return leftVal.isLessThan(rightVal);
		case Gt:
			return leftVal.isGreaterThan(rightVal);
		case LtEq:
			return leftVal.isLessOrEqualTo(rightVal);
		case GtEq:
			return leftVal.isGreaterOrEqualTo(rightVal);
		case NotEquals:
			return leftVal.isNotEqualTo(rightVal);
		default:
			System.err.println("Unsupported relop " + _op);
			break;
		}
		return Value.NULL;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(_left.toString());
		sb.append(" ");
		sb.append(_op.toString());
		sb.append(" ");
		sb.append(_right.toString());
		return sb.toString();
	}
	
}
