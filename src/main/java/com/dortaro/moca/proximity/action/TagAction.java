/*
 * Action that, once the handler allows it, asks the handler to add a tag with a value to the user
 * profile. The tag name and value are read once at construction and held for every later fire.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag action adds (and set value) a specified custom attribute to user profile.
 */
public class TagAction extends BaseAction {

    /**
     * Never null after construction, since both constructors throw without it.
     */
    private String _tag;
    private String _value;

    protected TagAction(Experience experience, Map<String, String> content) {
        super(experience);
        _tag = content.get(MOCA_ACTION_TAG_NAME_KEY);
        if (_tag == null) {
            throw new IllegalArgumentException("tag name is empty");
        }
        // May be null when the map has no value entry; the JSON constructor instead requires the
        // value key, because getString throws when it is absent.
        _value = content.get(MOCA_ACTION_TAG_VALUE_KEY);
    }

    public TagAction(JSONObject json) throws JSONException {
        _tag = json.getString(MOCA_ACTION_TAG_NAME_KEY);
        if (_tag == null) {
            throw new JSONException("missing tag name");
        }
        _value = json.getString(MOCA_ACTION_TAG_VALUE_KEY);
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (super.fire(s, listener)) {
            // Passes the name and value exactly as stored, so a null value from the map form
            // reaches the handler.
            listener.didFiredAddTag(s, this, _tag, _value);
            return true;
        }

        return false;
    }

    @Override
    public String getCaption() {
        return "add tag";
    }

    @Override
    public Object getContent() {
        // Also the content that the base fire hands to checkActionFire and actionDidFired; for
        // example tag "vip" with value "gold" gives "tag vip, value gold", and a null value is
        // formatted as "null".
        return String.format("tag %s, value %s", _tag, _value);
    }
}
