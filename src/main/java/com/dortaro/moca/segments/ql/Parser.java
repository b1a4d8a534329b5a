/*
 * Turns JSON query text into a tree of Node objects by recursive descent. The root must be an $all
 * or $any array, and each member of such an array is either a nested group or a single-property
 * comparison. A comparison becomes a RelNode that pairs a VarNode for the property with a
 * constant, a constant array or an arithmetic tree. The helpers are static and keep no state, and
 * they report errors as JSONException.
 */
package com.dortaro.moca.segments.ql;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	/**
	 * Parses a JSON expression of the QL into a query tree.
	 *  
	 * @param queryExpr the query as JSON text
	 * @return Node of the query tree
	 * @throws QLParseException if the JSON or the query is invalid
	 */
	public static Node parseQuery(String queryExpr) throws QLParseException {
		JSONObject q;
		try {
			// Both malformed JSON and structural errors found while building the tree arrive here
			// as JSONException, and both are rewrapped with the cause kept.
			q = new JSONObject(queryExpr);
			return parseQuery(q);
		} catch (JSONException e) {
			throw new QLParseException("Invalid JSON syntax", e);
		}
	}
	
	/**
	 * 
	 * Alternate method when the query is already converted to a JSONObject
	 * 
	 * @param q of type JSONObject
	 * @return Node of the query tree
	 * @throws JSONException
	 */
	public static Node parseQuery(JSONObject q) throws JSONException {
		// Unlike the string overload, this one lets JSONException reach the caller unwrapped.
		return parseRootNode(q);
	}
	
	private static final String ALL_OP = "$all";
	private static final String ANY_OP = "$any";
	
	static Node parseRootNode(JSONObject obj) throws JSONException {
		// A single key that is not an $all or $any array is rejected here. Any other key count
		// goes to parseBExpr, which throws unless there is exactly one key, so the root accepts
		// only these two forms.
		if (obj.length() == 1) {
			JSONArray n = obj.optJSONArray(ALL_OP);
			if (n != null) {
				return parseAllNode(n);
			}
			n = obj.optJSONArray(ANY_OP);
			if (n != null) {
				return parseAnyNode(n);
			}
			String op = obj.keys().next();
			throw new JSONException("Unexpected expression " + op);
		} else {
			return parseBExpr(obj);
		}
	}
	
	static Node parseNode(JSONObject obj) throws JSONException {
		// Nested members may also be plain comparisons. For example, {"$all": 5} here reaches
		// parseIdentifier, which rejects "$all" because it starts with '$'.
		if (obj.length() == 1) {
			JSONArray n = obj.optJSONArray(ALL_OP);
			if (n != null) {
				return parseAllNode(n);
			}
			n = obj.optJSONArray(ANY_OP);
			if (n != null) {
				return parseAnyNode(n);
			}
		}
		return parseBExpr(obj);
	}
	
	static Node parseAllNode(JSONArray array) throws JSONException {
		List<Node> nodeList = parseNonEmptyNodeList(array);
		return new AndNode(nodeList);
	}
	
	static Node parseAnyNode(JSONArray array) throws JSONException {
		List<Node> nodeList = parseNonEmptyNodeList(array);
		return new OrNode(nodeList);
	}
	
	static List<Node> parseNonEmptyNodeList(JSONArray arr) throws JSONException {
		// An empty array is rejected because AndNode and OrNode call next() on their first child
		// without checking.
		if (arr.length() > 0) {
			List<Node> result = new ArrayList<>(arr.length());
			for (int i = 0; i < arr.length(); ++i) {
				// getJSONObject throws for any element that is not an object, such as a bare
				// number or string.
				JSONObject n = arr.getJSONObject(i);
				Node child = parseNode(n);
				result.add(child);
			}
			return result;
		} else {
			throw new JSONException("Expected non empty expression array");
		}
	}
	
	// BinaryExpr -> PropertyExpr
	static Node parseBExpr(JSONObject obj) throws JSONException {
		int len = obj.length();
		if (len == 1) {
			String propertyStr = obj.keys().next();
			Node propertyNode = parseIdentifier(propertyStr);
			Object rightSide = obj.get(propertyStr);
			// An object value holds an operator and its operand, so {"age": {"gte": 18}} gives
			// RelNode(age, GtEq, 18). Any other value is shorthand for equality, so {"age": 18}
			// gives RelNode(age, Equals, 18).
			if (rightSide instanceof JSONObject) {
				JSONObject propertyExpr = obj.getJSONObject(propertyStr);
				if (propertyExpr.length() == 1) {
					String relOpStr = propertyExpr.keys().next();
					RelOp op = parseRelOp(relOpStr);
					// The operand goes through parseExpr, so it may itself be arithmetic, as in
					// {"gt": {"Add": [1, 2]}}.
					Node exprNode = parseExpr(propertyExpr.get(relOpStr));
					return new RelNode(propertyNode, op, exprNode);
				} else {
					throw new JSONException("Expected relational operator");
				}
			} else {
				Node exprNode = parseExpr(rightSide);
				return new RelNode(propertyNode, RelOp.Equals, exprNode);
			}
		} else {
			throw new JSONException("Expected property expression");
		}
	}
	
	/**
	 * The first character must be a letter or underscore, and later characters may be letters,
	 * digits, underscores or dots, with no two dots in a row and no trailing dot. "user.age_2"
	 * passes, while "2x", "a..b" and "a." throw.
	 */
	static Node parseIdentifier(String identString) throws JSONException {
		int len = identString.length();
		if (len == 0) {
			throw new JSONException("Invalid identifier '" + identString + "'");
		}
		
		char c = identString.charAt(0);
		if (!Character.isLetter(c) && (c != '_')) {
			throw new JSONException("Invalid identifier '" + identString + "'");
		}
		
		char last = ' ';
		for (int i = 1; i < len; ++i) {
			c = identString.charAt(i);
			if (!Character.isDigit(c) && !Character.isLetter(c) && (c != '_')) {
				if (c != '.') {
					throw new JSONException("Invalid identifier '" + identString + "'");
				}
			}
			if (last == '.') {
				if (c == '.') {
					throw new JSONException("Invalid identifier '" + identString + "'");
				}
			}
			last = c;
		}
		if (last == '.') {
			throw new JSONException("Invalid identifier '" + identString + "'");
		}
		return new VarNode(identString);
	}
	
	static RelOp parseRelOp(String relOpStr) throws JSONException {
		// RelOp keys are the lower-cased op strings, for example "lte" for LtEq, and an unknown
		// name yields null.
		RelOp op = RelOp.fromString(relOpStr.toLowerCase());
		if (op == null) {
			throw new JSONException("Unsupported operator '" + relOpStr + "'");
		}
		return op;
	}
	
	static Node parseExpr(Object obj) throws JSONException {
		if (obj instanceof JSONObject) {
			return parseArithExpr((JSONObject)obj);
		} else if (obj instanceof JSONArray) {
			return parseValueArray((JSONArray)obj);
		} else {
			return parseLiteral(obj);
		}
	}
	
	static Node parseLiteral(Object obj) throws JSONException {
		Value v = Value.create(obj);
		if (v == null) {
			throw new JSONException("Expected literal but found: '" + obj.toString() + "'");
		}
		return new ConstNode(v);
	}
	
	/**
	 * Builds a single constant array value. The elements are not parsed as nested expressions;
	 * each must be a literal.
	 */
	static Node parseValueArray(JSONArray arr) throws JSONException {
		if (arr.length() == 0) {
			throw new JSONException("Value array must not be empty");
		}
		Value[] vArr = new Value[arr.length()];
		for (int i  = 0; i < arr.length(); ++i) {
			vArr[i] = Value.create(arr.get(i));
			if (vArr[i] == null) {
				throw new JSONException("Expected literal but found: '" + arr.get(i).toString() + "'");
			}
		}
		// The whole array becomes one ConstNode holding a single array Value, not one node per
		// element.
		return new ConstNode(Value.create(vArr));
	}
	
	static Node parseArithExpr(JSONObject obj) throws JSONException {
		if (obj.length() == 0) {
			throw new JSONException("Expected operator in arithmetic expression");
		} else if (obj.length() > 1) {
			throw new JSONException("Expected single operator in arithmetic expression but found many");
		} else {
			String op = obj.keys().next();
			// fromString lower-cases the key and matches constant names, so "Add", "add" and "ADD"
			// all resolve to Add.
			ArithOp aop = ArithOp.fromString(op);
			if (aop == null) {
				throw new JSONException("Expected arithmetic operator but found '" + op + "'");
			} else {
				if (ArithOp.Add.equals(aop)) {
					return parseAddExpr(obj);
				} else if (ArithOp.Subtract.equals(aop)) {
					return parseSubtractExpr(obj);
				} else if (ArithOp.Multiply.equals(aop)) {
					return parseMultiplyExpr(obj);
				} else if (ArithOp.Divide.equals(aop)) {
					return parseDivideExpr(obj);
				} else {
					throw new JSONException("Unsupported arithmetic operator '" + op + "'");
				}
			}
		}
	}
	
	private static Node parseAddExpr(JSONObject obj) throws JSONException {
		// Operands are read under the exact constant name, such as "Add", and getJSONArray throws
		// if that key is missing or does not hold an array.
		JSONArray arr = obj.getJSONArray(ArithOp.Add.name());
		if (arr.length() < 1) {
			throw new JSONException("Expected at least one addition operand");
		}
		List<Node> children = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			// Operands can nest, so {"Add": [1, {"Multiply": [2, 3]}]} becomes SumNode(1,
			// MultiplyNode(2, 3)).
			Node child = parseExpr(arr.get(i));
			children.add(child);
		}
		return new SumNode(children);
	}
	
	private static Node parseSubtractExpr(JSONObject obj) throws JSONException {
		JSONArray arr = obj.getJSONArray(ArithOp.Subtract.name());
		// Subtraction needs exactly two operands, and SubNode folds from the left, so [10, 3]
		// evaluates as 10 minus 3.
		if (arr.length() != 2) {
			throw new JSONException("Expected two substract operands");
		}
		List<Node> children = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			Node child = parseExpr(arr.get(i));
			children.add(child);
		}
		return new SubNode(children);
	}
	
	private static Node parseMultiplyExpr(JSONObject obj) throws JSONException {
		JSONArray arr = obj.getJSONArray(ArithOp.Multiply.name());
		if (arr.length() < 1) {
			throw new JSONException("Expected at least one multiplyer operand");
		}
		List<Node> children = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			Node child = parseExpr(arr.get(i));
			children.add(child);
		}
		return new MultiplyNode(children);
	}
	
	private static Node parseDivideExpr(JSONObject obj) throws JSONException {
		JSONArray arr = obj.getJSONArray(ArithOp.Divide.name());
		if (arr.length() != 2) {
			throw new JSONException("Expected two divide operands");
		}
		List<Node> children = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			Node child = parseExpr(arr.get(i));
			children.add(child);
		}
		return new DivideNode(children);
	}
}
