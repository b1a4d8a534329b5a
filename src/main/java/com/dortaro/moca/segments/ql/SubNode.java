/*
 * Subtracts each later child's value from the running result in list order, so children 10, 3 and
 * 2 give 10 - 3 - 2 = 5.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class SubNode extends MultiNode {
	public SubNode(Node firstChild) {
		super(firstChild);
	}
	
	public SubNode(List<Node> children) {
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
			result = result.subtract(v);
		}
		return result;
	}
}
