package com.dortaro.moca.segments.ql;

import java.util.HashMap;
import java.util.Map;

/**
 * Possible Arithmetic Operators supported by the Query Language
 */
public enum ArithOp {
	Add("$add"),
	Subtract("$subtract"),
	Multiply("$multiply"),
	Divide("$divide"),
	;
	
	private String _op;
	
	private static final Map<String, ArithOp> ArithOps;
	
	/**
	 * The lookup ignores case and matches lower-cased constant names such as "add", not the
	 * $-prefixed strings. The map is filled on the first call, and initOps checks again under the
	 * class lock so it is filled only once.
	 */
	public static ArithOp fromString(String op) {
		if (ArithOps.isEmpty()) {
			initOps();
		}
		return ArithOps.get(op.toLowerCase());
	}
	
	private ArithOp(String op) {
		_op = op;
	}
	
	static {
		ArithOps = new HashMap<>();
	}
	
	private static void initOps() {
		synchronized (ArithOp.class) {
			if (!ArithOps.isEmpty()) {
				return;
			}
			for (ArithOp op : ArithOp.values()) {
				ArithOps.put(op.name().toLowerCase(), op);
			}
		}
	}
}
