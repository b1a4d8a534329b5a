package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom action is linking single custom argument specified in Moca
 * Experience. This can be used to launch actions, not supported by
 * Moca SDK.
 */
public class CustomAction extends BaseAction {

    private final String _customAttribute;

    protected CustomAction(Experience exp, Map<String, String> content) {
        super(exp);
        _customAttribute = content.get(MOCA_ACTION_CUSTOM_ATTR_KEY);
    }

    public CustomAction(JSONObject json) throws JSONException {
        // Required; a missing customArgument fails parsing.
        _customAttribute = json.getString(MOCA_ACTION_CUSTOM_ATTR_KEY);
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (super.fire(s, listener)) {
            // Runs only when the handler let the action fire.
            listener.didFiredCustomAction(s, this, _customAttribute);
            return true;
        }

        return false;
    }

    @Override
    public String getCaption() {
        return "custom action";
    }

    @Override
    public Object getContent() {
        return _customAttribute;
    }
}
