/*
 * Node whose evaluation returns null for any context and holds no state.
 */
package com.dortaro.moca.segments.ql;

public class FuncNode implements Node {

	@Override
	public Value eval(EvaluationContext ctx) {
		return null;
	}
}
