package com.dortaro.moca.segments.ql;

/**
 * All functions must implement this interface.
 */
public interface Functor {
	/**
	 * Takes a single argument object together with the evaluation context.
	 */
	Object evaluate(Object arg, EvaluationContext ctx);
}
