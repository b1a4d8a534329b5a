/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortaro.moca.segments.ql;

public class NodeBuilder {
	
}
