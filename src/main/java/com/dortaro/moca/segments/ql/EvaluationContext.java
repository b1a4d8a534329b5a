package com.dortaro.moca.segments.ql;

/**
 * The context surrounding the evaluation
 * 
 * You need to inject the symbol values and functions available to be used inside a QL expression.
 */
public interface EvaluationContext {
	/**
	 * Supplies symbol values and named functions. The nodes shown only pass it on to their
	 * children.
	 */
	Object getSymbolValue(String symbolName);
	boolean containsSymbol(String symbolName);
	Functor getFunctionByName(String functName);
}
