/*
 * Looks up its symbol in the evaluation context and wraps the result with Value.create, yielding
 * Java null for unsupported value types.
 */
package com.dortaro.moca.segments.ql;

public class VarNode implements Node {
  private String _varSymbol;

  protected VarNode(String varSymbol) {
    _varSymbol = varSymbol;
  }

  @Override
  public Value eval(EvaluationContext ctx) {
    Object symbolValue = ctx.getSymbolValue(_varSymbol);
    return Value.create(symbolValue);
  }

  @Override
  public String toString() {
    return _varSymbol;
  }
}
