/*
 * Action that, once the handler allows it, passes its localized content text to the handler as
 * HTML to show.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowHtmlAction extends ContentAction {

    protected ShowHtmlAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public ShowHtmlAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getCaption() {
        return "show html";
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (super.fire(s, listener))
        {
            // Content is passed as plain text rather than through getUrl, because it is the markup
            // itself; it is null only when neither the language entry nor the "default" entry
            // exists.
            final Object content = getContent();
            if (content != null) {
                listener.didFiredShowHtml(s, this, content.toString());
            } else {
                Log.w("Action", "Fired show html with empty content");
            }

            // Returns true even when no content was delivered.
            return true;
        }

        return false;
    }
}
