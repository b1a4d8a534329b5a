/*
 * Action that, once the handler allows it, passes its localized content to the handler as a URL to
 * open.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenUrlAction extends ContentAction {

    protected OpenUrlAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public OpenUrlAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getCaption() {
        return "open url";
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (super.fire(s, listener))
        {
            // getUrl returns the content text even when it does not parse as a URL, so a value
            // such as "not a url" is passed on as it is.
            String urlString = getUrl();
            if (urlString != null) {
                listener.didFiredOpenUrl(s, this, urlString);
            } else {
                Log.w("Action", "Fired open url action with empty URL");
            }

            // True once the handler allowed the action, even if no URL was delivered.
            return true;
        }

        return false;
    }
}
