/*
 * Negates its child: a true value yields Value.FALSE, and any value that is not true, including
 * false, yields Value.TRUE.
 */
package com.dortaro.moca.segments.ql;

public class NotNode implements Node {
	private Node _child;
	
	protected NotNode(Node child) {
		_child = child;
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Value result = _child.eval(ctx);
		if (result.isTrue()) {
			return Value.FALSE;
		} else {
			return Value.TRUE;
		}
	}
}
