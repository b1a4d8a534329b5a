package com.dortaro.moca.segments.ql;

/**
 * Node interface is what all elements of the Query Language are.
 */
public interface Node  {
	
	/**
	 * Used to evaluate the element.
	 * 
	 * @param ctx the evaluation context
	 * @return Value
	 */
	Value eval(EvaluationContext ctx);
	
}
