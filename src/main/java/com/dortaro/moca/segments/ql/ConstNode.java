/*
 * Leaf node that returns the same stored Value on every evaluation and ignores the context.
 */
package com.dortaro.moca.segments.ql;

public class ConstNode implements Node {
	
	private Value _val;
	
	protected ConstNode (Value value) {
		_val = value;
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		return _val;
	}
	
	@Override
	public String toString()
	{
		return _val.toString();
	}
}
