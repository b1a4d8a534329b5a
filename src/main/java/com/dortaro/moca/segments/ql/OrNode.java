/*
 * Short-circuit OR over a MultiNode's children in list order, with a text form such as OR (a, b).
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class OrNode extends MultiNode {
	public OrNode(Node firstChild) {
		super(firstChild);
	}
	
	public OrNode(List<Node> children) {
		super(children);
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Iterator<Node> it = _children.iterator();
		Node first = it.next();
		Value result = first.eval(ctx);
		// Later children run only when the first is false. Each result replaces the previous one
		// and the loop stops at the first true value, so if none is true the last child's value is
		// returned.
		if (result.isFalse()) {
			while (it.hasNext()) {
				Node next = it.next();
				Value v = next.eval(ctx);
				result = v;
				if (v.isTrue()) {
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
		sb.append("OR (");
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
