/*
 * Short-circuit AND over a MultiNode's children, evaluated in list order, with a text form such as
 * AND (a, b).
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class AndNode extends MultiNode {
	public AndNode(Node firstChild) {
		super(firstChild);
	}
	
	public AndNode(List<Node> children) {
		super(children);
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Iterator<Node> it = _children.iterator();
		Node first = it.next();
		Value result = first.eval(ctx);
		// Later children run only when the first is true. The first false value found is returned;
		// if none is false, the first child's value stands. An empty child list makes next()
		// throw.
		if (result.isTrue()) {
			while (it.hasNext()) {
				Node next = it.next();
				Value v = next.eval(ctx);
				if (v.isFalse()) {
					result = v;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("AND (");
		int i = 0;
		for (Node child : _children) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(child.toString());
			++i;
		}
		sb.append(")");
		return sb.toString();
	}
}
