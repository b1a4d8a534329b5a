/*
 * Connects expression evaluation to the running MOCA instance. Symbol lookups and existence checks
 * go through MOCA.getInstance() after an initialization check, and function lookup never resolves
 * anything.
 */
package com.dortaro.moca.proximity.eval;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.segments.ql.EvaluationContext;
import com.dortaro.moca.segments.ql.Functor;

/**
 *
 * Resolves the symbols of an expression through the current MOCA instance.
 * Returns no value while MOCA is not initialized.
 *
 */
public class Evaluator implements EvaluationContext {
  /**
   * Each call builds a new object, and the class keeps no fields, so callers share no state.
   */
  public static Evaluator instance() {
    return new Evaluator();
  }

  @Override
  public Object getSymbolValue(String symbol) {
    if(!MOCA.initialized()) return null;
    final Instance instance = (Instance) MOCA.getInstance();
    if(instance != null)
      return instance.getSymbolValue(symbol);
    return null;
  }

  @Override
  public boolean containsSymbol(String symbol) {
    if(!MOCA.initialized()) return false;
    final Instance instance = (Instance) MOCA.getInstance();
    if(instance != null)
      return instance.containsSymbol(symbol);
      return false;
  }

  @Override
  public Functor getFunctionByName(String functionName) {
    // No functions are exposed, so any function call in an expression finds no functor here.
    return null;
  }
}
