/*
 * Multiplies its children's values left to right with multBy. It is built with one child and gains
 * the rest through addChild.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;

public class ProdNode extends MultiNode  {
	
	public ProdNode(Node firstChild) {
		super(firstChild);
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Iterator<Node> it = _children.iterator();
		Node first = it.next();
		Value result = first.eval(ctx);
		while (it.hasNext()) {
			Node next = it.next();
			Value v = next.eval(ctx);
			result = result.multBy(v);
		}
		return result;
	}

}
