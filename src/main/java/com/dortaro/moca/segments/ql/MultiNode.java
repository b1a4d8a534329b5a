/*
 * Base for nodes with an ordered child list. The list constructor keeps the caller's list itself,
 * so addChild appends to that same list.
 */
package com.dortaro.moca.segments.ql;

import java.util.LinkedList;
import java.util.List;

public abstract class MultiNode implements Node {
	protected List<Node> _children; 
	
	protected MultiNode(Node firstChild) {
		_children = new LinkedList<>();
		_children.add(firstChild);
	}
	
	protected MultiNode(List<Node> children) {
		_children = children;
	}
	
	public void addChild(Node child) {
		_children.add(child);
	}
}
