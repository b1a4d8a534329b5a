/*
 * Multiplies the children's values left to right with multBy, so children 2, 3 and 4 give 24 and a
 * single child returns its own value. It needs at least one child.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class MultiplyNode extends MultiNode {
	public MultiplyNode(Node firstChild) {
		super(firstChild);
	}
	
	public MultiplyNode(List<Node> children) {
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
			result = result.multBy(v);
		}
		return result;
	}
}
