package com.dortaro.moca.segments;

import com.dortaro.moca.segments.ql.EvaluationContext;
import com.dortaro.moca.segments.ql.Node;
import com.dortaro.moca.segments.ql.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A segment's query: the tree that {@link Parser} builds from its JSON, evaluated to a boolean.
 */
public class Predicate {

    private final Node _root;

    private Predicate(Node root) {
        _root = root;
    }

    /**
     * The query is parsed once, here; every evaluate call reuses the same tree.
     */
    public static Predicate fromJson(JSONObject query) throws JSONException {
        return new Predicate(Parser.parseQuery(query));
    }

    /**
     * True only when the query's value is true; null and false values reject the context.
     */
    public boolean evaluate(EvaluationContext ctx) {
        return _root.eval(ctx).isTrue();
    }
}
