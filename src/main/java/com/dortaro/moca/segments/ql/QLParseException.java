/*
 * Checked exception raised by parseQuery(String), which keeps the underlying JSONException as its
 * cause.
 */
package com.dortaro.moca.segments.ql;

public class QLParseException extends Exception {
	public QLParseException(String message) {
		super(message);
	}
	
	public QLParseException(String message, Exception cause) {
		super(message, cause);
	}
}
