/*
 * Tests whether the left value equals any right-hand value, comparing in list order and stopping
 * at the first true isEqualTo result.
 */
package com.dortaro.moca.segments.ql;

import java.util.Iterator;
import java.util.List;

public class InArrayNode implements Node {
	
	private Node _left;
	private List<Node> _rights;
	
	protected InArrayNode(Node left, List<Node> rightNodes) {
		_left = left;
		_rights = rightNodes;
	}
	
	@Override
	public Value eval(EvaluationContext ctx) {
		Value leftVal = _left.eval(ctx);
		Iterator<Node> it = _rights.iterator();
		// With no right nodes the result stays Value.FALSE; otherwise the last comparison made is
		// returned.
		Value result = Value.FALSE;
		while (it.hasNext()) {
			Node n = it.next();
			Value v = n.eval(ctx);
			result = leftVal.isEqualTo(v);
			if (result.isTrue()) {
				break;
			}
		}
		return result;
	}
}
