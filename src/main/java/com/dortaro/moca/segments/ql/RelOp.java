package com.dortaro.moca.segments.ql;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant pairs its query-language token with a readable phrase, which getDisplayName
 * returns.
 */
public enum RelOp {
	Equals		("eq",		"is equal to"),
	NotEquals	("ne",		"is not equal to"),
	Lt			("lt",		"is lower than"),
	Gt			("gt",		"is greater than"),
	LtEq		("lte",		"is not greater than"),
	GtEq		("gte",		"is not lower than"),
	In			("in",		"in"),
	NotIn		("nin",		"not in"),
	Between		("between", "between"),
	Like		("like",	"is like"),
	Matches		("matches",	"matches"),
	StartsWith	("startsWith",	"starts with"),
	EndsWith	("endsWith",	"ends with"),
	Contains	("contains",	"contains"),
	IsEmpty		("empty",	"is empty"),
	/**
	 * These tokens have no $ prefix, even though the constant names do.
	 */
	$GeoWithin	("geoWithin", "is within"),
	$Near		("near",	"is near to"),
	;
	
	private String _op;
	private String _displayName;
	
	private static final Map<String, RelOp> RelOps;
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public String getOp() {
		return _op;
	}
	
	/**
	 * Matching ignores case: "startsWith", "STARTSWITH" and "startswith" all return StartsWith.
	 * Unknown names return null. The map is filled when the class is loaded, so concurrent first
	 * lookups see it whole.
	 */
	public static RelOp fromString(String op) {
		if (RelOps.isEmpty()) {
			initOps();
		}
		return RelOps.get(op.toLowerCase());
	}
	
	private RelOp(String op, String displayName) {
		_op = op;
		_displayName = displayName;
	}
	
	static {
		RelOps = new HashMap<>();
		initOps();
	}
	
	private static void initOps() {
		synchronized (RelOp.class) {
			if (!RelOps.isEmpty()) {
				return;
			}
			for (RelOp op : RelOp.values()) {
				// keys are lower case, as fromString looks them up in lower case
				RelOps.put(op.getOp().toLowerCase(), op);
			}
		}
	}
	
}
