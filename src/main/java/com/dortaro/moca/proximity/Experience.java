/*
 * Represents one targeted experience: a trigger, an action, an optional segment and a repeat
 * policy, along with whether it has fired. fromJson builds it from JSON and then calls checkFired,
 * which restores the firing state persisted in the application's shared preferences under keys
 * derived from the experience id. evaluateWithTime is the per-cycle entry point. It skips disabled
 * experiences, lets an already fired one through only once tryReset finds its repeat wait has
 * elapsed, then checks the trigger, the segment and finally the action. A successful firing
 * updates the in-memory flag and time and then persists them through afterFired, so the repeat
 * wait and the exactly-once rule survive restarts.
 */
package com.dortaro.moca.proximity;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.eval.Evaluator;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.TriggerFactory;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;

import java.io.PrintStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Experience is a representation of target campaign parameters: trigger, action.
 */
public class Experience
{
    /**
     * Both prefixes already end with a slash and the key helpers add another, so for id "abc" the
     * stored key is "MOCA_EXPERIENCE_FIRE_ONCE//abc". Changing either the prefix or the format
     * string orphans values already stored on devices.
     */
    private static final String MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY = "MOCA_EXPERIENCE_FIRE_ONCE/";
    private static final String MOCA_EXPERIENCE_LAST_FIRED_AT_KEY = "MOCA_EXPERIENCE_LAST_FIRED_AT/";

    /**
     * Used only as the initial value of _resetIntervalSeconds; the repeat wait in tryReset is
     * driven by _repeat instead.
     */
    private static final int RESET_EXPERIENCE_INTERVAL_SECONDS = 20;

    private String _id;
    private String _name;
    private String _caption;
    private String _campaignId;

    private Trigger _trigger;
    private Action _action;
    private Segment _segment;

    private boolean _enabled;
    private ExperienceRepeat _repeat;

    /**
     * In-memory firing state. _fired blocks further firing until tryReset clears it. _firedAt is
     * the time tryReset measures from, and it is kept after a reset until the next firing replaces
     * it.
     */
    private boolean _fired;
    private Date _firedAt;

    private long _createdAt;
    private int _resetIntervalSeconds = RESET_EXPERIENCE_INTERVAL_SECONDS;

    protected Experience()
    {

    }

    /**
     * Reads the persisted flag rather than _fired, so it gives an answer before this instance has
     * evaluated anything; experiences whose repeat is not Never always report false.
     */
    public boolean exactlyOnceFired()
    {
        if (isExactlyOnce())
        {
            Context ctx = MOCA.getApplication();
            return AndroidUtils.getSharedPreference(ctx, getExperienceKey(), false);
        }

        return false;
    }

    private Date loadLastFiredAt()
    {
        Context ctx = MOCA.getApplication();
        // The default of -1 marks a missing entry, and any negative stored value is treated as no
        // previous firing.
        long lastDt = AndroidUtils.getSharedLongPreference(ctx, getLastFiredAtKey(), -1);
        if (lastDt < 0)
        {
            return null;
        }

        return new Date(lastDt);
    }


    public boolean isFired()
    {
        return _fired;
    }

    /**
     * Clears the in-memory state and writes reset values under the same two preference keys that
     * checkFired reads, so the experience can fire again on the next cycle.
     */
    public void resetFired()
    {
        _fired = false;
        _firedAt = null;

        Context ctx = MOCA.getApplication();

        if (isExactlyOnce())
        {
            AndroidUtils.putSharedPreference(ctx, getExperienceKey(), false);
        }

        AndroidUtils.putSharedLongPreference(ctx, getLastFiredAtKey(), null);
    }

    /**
     * The date passed in is used both to evaluate the trigger and as the recorded firing time, so
     * callers should pass the cycle's current time. Returns true only when the action reports that
     * it fired.
     */
    public boolean evaluateWithTime(Date date, ActionHandler listener)
    {
        if (!_enabled)
        {
            return false;
        }

        if (_fired) // check if it can be reset
        {
            // Exactly-once experiences never reset once fired; their persisted flag also keeps
            // CampaignManager from selecting them again.
            if (isExactlyOnce())
            {
                return false;
            }

            if (!tryReset(date))
            {
                return false;
            }
            // otherwise continue with trigger evaluation
        }

        // Order matters: the segment is evaluated only after the trigger passes, and the action
        // fires only after both pass; a failing trigger leaves _fired unchanged.
        if (_trigger.evaluateWithTime(date))
        {
            // Trigger Pass

            if (!acceptSegment())
            {
                return false; // do not fire action if segment criteria fails
            }

            // Fire Action

            if (_action.fire(Situation.Proximity, listener))
            {

                // _fired and _firedAt are set only when fire succeeds, so a refused action is
                // tried again on a later cycle. afterFired must run after _firedAt is assigned,
                // because it persists that value.
                _fired = true;
                _firedAt = date;
                afterFired();
                return true;
            }
        }


        return false;
    }


    /**
     * Evaluate segment condition
     */
    private boolean acceptSegment()
    {
        // Same rule as the campaign's segment check: no segment accepts, and an evaluation
        // exception is logged and rejects. It runs at firing time, separately from the campaign
        // segment applied during selection.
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

    /**
     * Returns true when the experience may be evaluated again. Immediately returns true without
     * clearing _fired; evaluateWithTime proceeds anyway, and a successful firing sets the flag
     * again.
     */
    private boolean tryReset(Date date)
    {
        // the repeat setting decides how much time must pass since the last firing

        if (!_enabled)
        {
            return false;
        }

        // After a restart, _firedAt comes from the persisted time, so the wait carries over across
        // runs.
        if (_firedAt == null)
        {
            return false; // no time of last firing known
        }

        switch (_repeat)
        {
            case Never: return false;
            case Immediately: return true;

            // The minute and hour options compare elapsed milliseconds, so After24Hours means
            // exactly 86,400 s after firing. After1Day instead relies on the day count from
            // MOCAUtils.daysSinceEraBetween.
            case After1Minute: return resetFiredIfLaterDate(date, 60);
            case After3Minutes: return resetFiredIfLaterDate(date, 60 * 3);
            case After5Minutes: return resetFiredIfLaterDate(date, 60 * 5);
            case After15Minutes: return resetFiredIfLaterDate(date, 60 * 15);
            case After30Minutes: return resetFiredIfLaterDate(date, 60 * 30);

            case After1Hour: return resetFiredIfLaterDate(date, 60 * 60);
            case After2Hours: return resetFiredIfLaterDate(date, 60 * 60 * 2);
            case After4Hours: return resetFiredIfLaterDate(date, 60 * 60 * 4);
            case After8Hours: return resetFiredIfLaterDate(date, 60 * 60 * 8);
            case After12Hours: return resetFiredIfLaterDate(date, 60 * 60 * 12);
            case After24Hours: return resetFiredIfLaterDate(date, 60 * 60 * 24);

            case After1Day: return resetFiredIfLaterDateWithDays(date, 1);
            case After2Days: return resetFiredIfLaterDateWithDays(date, 2);
            case After3Days: return resetFiredIfLaterDateWithDays(date, 3);
            case After5Days: return resetFiredIfLaterDateWithDays(date, 5);

            case After1Week: return resetFiredIfLaterDateWithWeeks(date, 1);
            case After2Weeks: return resetFiredIfLaterDateWithWeeks(date, 2);

            case After1Month: return resetFiredIfLaterDateWithMonths(date, 1);
            case After2Months: return resetFiredIfLaterDateWithMonths(date, 2);

            default:
                MLog.w("Experience repeat frequency not supported " + _repeat);
                return false;
        }

    }

    /**
     * The bound is inclusive. Example: firing at 12:00:00 with a 300 s wait gives repeatDt
     * 12:05:00; a date of exactly 12:05:00 resets, while 12:04:59 does not. Only _fired is
     * cleared, and _firedAt keeps the old time.
     */
    private boolean resetFiredIfLaterDate(Date dt, long seconds)
    {
        if (_firedAt != null)
        {
            long repeatDt = _firedAt.getTime() + seconds * 1000;
            if (dt.getTime() >= repeatDt)
            {
                _fired = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Resets once the MOCAUtils day count between the firing time and dt reaches days; the week
     * and month variants below follow the same pattern with their own counters.
     */
    private boolean resetFiredIfLaterDateWithDays(Date dt, long days)
    {
        if (_firedAt != null)
        {
            if (MOCAUtils.daysSinceEraBetween(_firedAt, dt) >= days)
            {
                _fired = false;
                return true;
            }
        }

        return false;
    }

    private boolean resetFiredIfLaterDateWithWeeks(Date dt, long weeks)
    {
        if (_firedAt != null)
        {
            if (MOCAUtils.weeksSinceEraBetween(_firedAt, dt) >= weeks)
            {
                _fired = false;
                return true;
            }
        }

        return false;
    }

    private boolean resetFiredIfLaterDateWithMonths(Date dt, long months)
    {
        if (_firedAt != null)
        {
            if (MOCAUtils.monthsSinceEraBetween(_firedAt, dt) >= months)
            {
                _fired = false;
                return true;
            }
        }

        return false;
    }


    /**
     * The exactly-once flag is persisted only for the Never repeat, but the last firing time is
     * stored for every experience; checkFired later restores that time.
     */
    private void afterFired()
    {
        Context ctx = MOCA.getApplication();

        if (isExactlyOnce())
        {
            AndroidUtils.putSharedPreference(ctx, getExperienceKey(), true);
        }

        if (_firedAt != null)
        {
           AndroidUtils.putSharedLongPreference(ctx, getLastFiredAtKey(), _firedAt.getTime());
        }
    }



    /**
     * Check if experience was already fired before.
     */
    protected void checkFired()
    {
        // Depends on the id and repeat already being set, because the preference keys and
        // exactlyOnceFired use them; fromJson calls it last for that reason.
        _firedAt = loadLastFiredAt();
        // A stored firing time also marks a repeating experience as fired, so its wait holds.
        _fired = exactlyOnceFired() || _firedAt != null;
    }



    private String getExperienceKey()
    {
        return String.format("%s/%s", MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY, _id);
    }

    private String getLastFiredAtKey()
    {
        return String.format("%s/%s", MOCA_EXPERIENCE_LAST_FIRED_AT_KEY, _id);
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        this._id = id;
    }

    public Segment getSegment() {
        return _segment;
    }

    protected void setSegment(Segment seg) {
        this._segment = seg;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getCaption() {
        return _caption;
    }

    public void setCaption(String caption) {
        this._caption = caption;
    }

    public String getCampaignId()
    {
        return _campaignId;
    }

    public void setCampaignId(String campaignId) {
        this._campaignId = campaignId;
    }

    public Trigger getTrigger() {
        return _trigger;
    }

    public void setTrigger(Trigger trigger) {
        this._trigger = trigger;
    }

    public Action getAction() {
        return _action;
    }

    public void setAction(Action action) {
        this._action = action;
    }


    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * Never is the only repeat value treated as exactly once; every other repeat value goes
     * through tryReset instead.
     */
    public boolean isExactlyOnce()
    {
        return _repeat == ExperienceRepeat.Never;
    }



    public int getResetIntervalSeconds()
    {
        return _resetIntervalSeconds;
    }

    public void setResetIntervalSeconds(int resetIntervalSeconds)
    {
        this._resetIntervalSeconds = resetIntervalSeconds;
    }

    protected void setCreatedAt(long createdAt)
    {
        this._createdAt = createdAt;
    }




    static private final String MOCA_EXPERIENCE_ID_KEY = "experienceId";
    static private final String MOCA_EXPERIENCE_SEGMENT_ID_KEY = "segmentId";
    static private final String MOCA_EXPERIENCE_CREATED_AT = "createdAt";

    static private final String MOCA_EXPERIENCE_CONFIG_KEY = "config";
    static private final String MOCA_EXPERIENCE_NAME_KEY = "name";
    static private final String MOCA_EXPERIENCE_CAMPAIGN_ID_KEY = "campaignId";
    static private final String MOCA_EXPERIENCE_ENABLED_KEY = "enabled";
    static private final String MOCA_EXPERIENCE_EXACTLY_ONCE_KEY = "exactlyOnce";

    static private final String MOCA_EXPERIENCE_ACTION_KEY = "action";
    static private final String MOCA_EXPERIENCE_TRIGGER_KEY = "trigger";

    static private final String MOCA_EXPERIENCE_REPEAT_KEY = "repeat";


    /**
     * Missing required keys (experienceId, createdAt, campaignId, config with name and enabled,
     * trigger, action) throw JSONException, as does a segment id the resolver does not know.
     * Example: a config without "repeat" but with "exactlyOnce": false gets After1Minute; with
     * true it gets Never; with neither key, getBoolean throws.
     */
    public static Experience fromJson(JSONObject json, Resolver resolver) throws JSONException
    {
        Experience e = new Experience();

        String id = json.getString(MOCA_EXPERIENCE_ID_KEY);
        e.setId(id);

        e.setCreatedAt(json.getLong(MOCA_EXPERIENCE_CREATED_AT));

        String campaignId = json.getString(MOCA_EXPERIENCE_CAMPAIGN_ID_KEY);
        e.setCampaignId(campaignId);

        JSONObject cfgObj = json.getJSONObject(MOCA_EXPERIENCE_CONFIG_KEY);

        String name = cfgObj.getString(MOCA_EXPERIENCE_NAME_KEY);
        e.setName(name);

        e.setEnabled(cfgObj.getBoolean(MOCA_EXPERIENCE_ENABLED_KEY));


        // optString with a null fallback returns null for a missing key, which selects the branch
        // based on the exactlyOnce flag.
        String repeatStr = cfgObj.optString(MOCA_EXPERIENCE_REPEAT_KEY, null);
        if (repeatStr != null)
        {
            e.setRepeat(ExperienceRepeat.fromString(repeatStr));
        }
        else
        {
            boolean isOnce = cfgObj.getBoolean(MOCA_EXPERIENCE_EXACTLY_ONCE_KEY);
            e.setRepeat(isOnce ? ExperienceRepeat.Never : ExperienceRepeat.After1Minute);
        }


        String segmentId = cfgObj.optString(MOCA_EXPERIENCE_SEGMENT_ID_KEY, null);
        // As in Campaign, the literal text "null" means no segment.
        if (segmentId != null && !"null".equals(segmentId))
        {
            Segment seg = resolver.getSegmentById(segmentId);
            if (seg == null)
            {
                throw new JSONException("Invalid segment id " + segmentId);
            }

            e.setSegment(seg);
        }


        // Trigger
        JSONObject triggerObj = json.getJSONObject(MOCA_EXPERIENCE_TRIGGER_KEY);
        Trigger trigger = TriggerFactory.triggerFromJson(triggerObj, resolver);
        e.setTrigger(trigger);


        // Action
        JSONObject actionObj = json.getJSONObject(MOCA_EXPERIENCE_ACTION_KEY);
        Action action = ActionFactory.actionFromJson(actionObj);
        // The action is linked back to this experience before it is stored, and checkFired runs
        // only after the trigger and action are set.
        action.assignExperience(e);
        e.setAction(action);

        e.checkFired();

        return e;
    }


    /**
     * Both forms write only "Experience " followed by the id, with no trailing newline.
     */
    public void print(PrintStream ps)
    {
        print(ps, 0);
    }

    public void print(PrintStream ps, int indent)
    {
        ps.print("Experience " + _id);
    }


    @Override
    public String toString()
    {
        // Uses the name, not the id, so two experiences with the same name print alike.
        return "MOCAExperience { " + getName() + " }";
    }


    public ExperienceRepeat getRepeat()
    {
        return _repeat;
    }

    public void setRepeat(ExperienceRepeat repeat)
    {
        this._repeat = repeat;
    }
}
