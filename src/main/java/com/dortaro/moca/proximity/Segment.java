/*
 * Builds a segment from JSON and evaluates it against an EvaluationContext. fromJson reads the id
 * and creation time from the top level, and the name and the query from a nested config object.
 * The query is a JSON string that is parsed again and turned into a Predicate, and evaluate
 * delegates to that predicate.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.segments.Predicate;
import com.dortaro.moca.segments.ql.EvaluationContext;

import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Segment {

    private static final String MOCA_SEGMENT_ID_KEY = "segmentId";

    private static final String MOCA_SEGMENT_CONFIG_KEY = "config";
    private static final String MOCA_SEGMENT_NAME_KEY = "name";
    private static final String MOCA_SEGMENT_QUERY_KEY = "query";

    private static final String MOCA_SEGMENT_CREATED_AT_KEY = "createdAt";

    private String _id;
    private String _name;
    private long _createdAt;

    private Predicate _pred;

    public Segment() {
    }

    public String getId() {
        return _id;
    }

    protected void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    protected void setName(String name) {
        this._name = name;
    }

    public long getCreatedAt() {
        return _createdAt;
    }

    protected void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    public Predicate getPredicate() {
        return _pred;
    }

    protected void setPredicate(Predicate pred) {
        this._pred = pred;
    }

    /**
     * Missing keys make the JSON getters throw JSONException. A blank id or name, such as "   ",
     * is rejected with its own message.
     */
    public static Segment fromJson(JSONObject json) throws JSONException {

        Segment seg = new Segment();

        String id = json.getString(MOCA_SEGMENT_ID_KEY);

        if (id == null || id.trim().length() == 0) {
            throw new JSONException("invalid segment id");
        }

        seg.setId(id);

        JSONObject cfgObj = json.getJSONObject(MOCA_SEGMENT_CONFIG_KEY);

        if (cfgObj == null) {
            throw new JSONException("invalid segment config");
        }

        seg.setCreatedAt(json.getLong(MOCA_SEGMENT_CREATED_AT_KEY));

        String name = cfgObj.getString(MOCA_SEGMENT_NAME_KEY);
        if (name == null || name.trim().length() == 0) {
            throw new JSONException("invalid segment name");
        }

        seg.setName(name);

        String query = cfgObj.getString(MOCA_SEGMENT_QUERY_KEY);

        // The query arrives as text holding JSON, so malformed text throws JSONException here.
        JSONObject queryObj = new JSONObject(query);
        Predicate pred = Predicate.fromJson(queryObj);
        seg.setPredicate(pred);

        return seg;
    }

    /**
     * Needs a predicate to be set, as fromJson does.
     */
    public boolean evaluate(EvaluationContext ctx) {
        return _pred.evaluate(ctx);
    }

    public void print(PrintStream ps) {
        print(ps, 0);
    }

    /**
     * The indent argument is not used; the method prints only "Segment " and the id, with no
     * newline.
     */
    public void print(PrintStream ps, int indent) {
        ps.print("Segment " + _id);
    }
}
