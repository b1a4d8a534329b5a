/*
 * Divides the first child's value by each later child's value in list order with divideBy, so
 * children 12, 3 and 2 give 12 / 3 / 2 = 2.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class DivideNode extends MultiNode {
	public DivideNode(List<Node> children) {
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
			result = result.divideBy(v);
		}
		return result;
	}
}
