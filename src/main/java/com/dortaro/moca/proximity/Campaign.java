/*
 * Models a campaign as a time window, an optional audience segment and a list of experiences, and
 * decides whether the campaign is currently eligible. fromJson reads the identifier from the top
 * level, and the name, window bounds and segment reference from the nested "config" object. It
 * looks the segment up through the supplied Resolver. isActive and acceptSegment are the two gates
 * a caller checks before using the experiences. The segment is evaluated against the shared
 * Evaluator instance each time acceptSegment runs.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.eval.Evaluator;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign is the grouping of target experiences
 */
public class Campaign
{
    private String _id;
    private String _name;
    private Date _startAt;
    private Date _endAt;

    private Segment _segment;
    /**
     * Starts as an empty list and is returned live by getExperiences, so additions through
     * addExperience or through the returned list are seen by every later reader.
     */
    private List<Experience> _experiences = new LinkedList<Experience>();


    public void addExperience(Experience e)
    {
        _experiences.add(e);
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public Date getStartAt() {
        return _startAt;
    }

    public void setStartAt(Date startAt) {
        this._startAt = startAt;
    }

    public Date getEndAt() {
        return _endAt;
    }

    public void setEndAt(Date endAt) {
        this._endAt = endAt;
    }

    public List<Experience> getExperiences()
    {
        return _experiences;
    }

    public void setExperiences(List<Experience> experiences) {
        this._experiences = experiences;
    }

    public Segment getSegment() {
        return _segment;
    }

    public void setSegment(Segment segment) {
        this._segment = segment;
    }



    /**
     * Both bounds are inclusive, and a null bound is open. Example: with startAt 09:00 and endAt
     * 17:00, a date of exactly 09:00 is neither before the start nor after the end, so it counts
     * as active; 17:00:01 does not. A null date is never active.
     */
    public boolean isActive(Date date)
    {
        if (date == null)
        {
            return false;
        }

        if (_startAt != null && date.before(_startAt))
        {
            return false;
        }

        if (_endAt != null && date.after(_endAt))
        {
            return false;
        }

        return true;
    }



    static private final String MOCA_CAMPAIGN_ID_KEY = "campaignId";
    static private final String MOCA_CAMPAIGN_CREATED_AT_KEY = "createdAt";
    static private final String MOCA_CAMPAIGN_CONFIG_KEY = "config";

    static private final String MOCA_CAMPAIGN_START_AT_KEY = "startAt";
    static private final String MOCA_CAMPAIGN_END_AT_KEY = "endAt";
    static private final String MOCA_CAMPAIGN_STATUS_KEY = "status";
    static private final String MOCA_CAMPAIGN_NAME_KEY = "name";
    static private final String MOCA_CAMPAIGN_SEGMENT_KEY = "segmentId";


    /**
     * Throws JSONException when a required key is missing, when either timestamp cannot be parsed
     * by MOCAUtils.getDateFromStringTimestamp, or when the resolver does not know the segment id,
     * so a partly valid campaign is never returned. The experiences list is left empty here.
     */
    public static Campaign fromJson(JSONObject json, Resolver resolver) throws JSONException
    {
        Campaign c = new Campaign();

        String id = json.getString(MOCA_CAMPAIGN_ID_KEY);
        c.setId(id);

        JSONObject cfgObj = json.getJSONObject(MOCA_CAMPAIGN_CONFIG_KEY);

        String name = cfgObj.getString(MOCA_CAMPAIGN_NAME_KEY);
        c.setName(name);

        Date startAt = MOCAUtils.getDateFromStringTimestamp(cfgObj.getString(MOCA_CAMPAIGN_START_AT_KEY));
        if (startAt == null)
        {
            throw new JSONException("invalid campaign start date");
        }
        c.setStartAt(startAt);

        Date endAt = MOCAUtils.getDateFromStringTimestamp(cfgObj.getString(MOCA_CAMPAIGN_END_AT_KEY));
        if (endAt == null)
        {
            throw new JSONException("invalid campaign end date");
        }
        c.setEndAt(endAt);

        String segmentId = cfgObj.getString(MOCA_CAMPAIGN_SEGMENT_KEY);
        // The literal text "null" is treated like a missing segment, so such a campaign has no
        // segment and accepts everyone.
        if (segmentId != null && !"null".equals(segmentId))
        {
            Segment seg = resolver.getSegmentById(segmentId);
            if (seg == null)
            {
                throw new JSONException("Invalid segment id " + segmentId);
            }

            c.setSegment(seg);
        }

        return c;
    }

    /**
     * Evaluate segment condition
     */
    public boolean acceptSegment()
    {
        // No segment means everyone qualifies. Any exception during evaluation is logged and
        // counted as a rejection, so a broken segment hides the campaign instead of propagating to
        // the caller.
        if (_segment == null)
        {
            return true;
        }

        try
        {
            Evaluator evaluator = Evaluator.instance();
            return _segment.evaluate(evaluator);
        }
        catch (Exception e)
        {
            MLog.e("Segment evaluation error. Assume NO and continue.", e);
            return false;
        }
    }

}
