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
	 * $-prefixed strings. The map is filled when the class is loaded, so concurrent first calls
	 * see it whole.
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
		initOps();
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
