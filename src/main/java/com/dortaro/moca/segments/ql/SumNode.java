/*
 * Adds the children's values left to right with add, starting from the first child. Children 1, 2
 * and 3 give 6, and a single child returns its own value.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class SumNode  extends MultiNode {
	public SumNode(Node firstChild) {
		super(firstChild);
	}
	
	public SumNode(List<Node> children) {
		super(children);
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Iterator<Node> it = _children.iterator();
		Node first = it.next();
		Value result = first.eval(ctx);
		while (it.hasNext()) {
			Node next = it.next();
			Value v = next.eval(ctx);
			result = result.add(v);
		}
		return result;
	}
}
