/*
 * Action that, once the handler allows it, passes its localized content to the handler as the URL
 * of an image to show.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show image from URL action.
 */
public class ShowImageAction extends ContentAction {

    protected ShowImageAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public ShowImageAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        // False from the base fire, meaning a refusal by the handler or a null listener, skips the
        // image.
        if (super.fire(s, listener))
        {
            // A value that does not parse as a URL is still passed on as text; only missing
            // content logs the warning.
            String urlString = getUrl();
            if (urlString != null) {
                listener.didFiredShowImage(s, this, urlString);
            } else {
               Log.w("Action", "Fired show image with empty URL");
            }

            return true;
        }

        return false;
    }

    @Override
    public String getCaption() {
        return "show image";
    }
}
