/*
 * Action that, once the handler allows it, passes its localized content to the handler as the
 * address a video is streamed from.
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
 * Play video action. Content is linking specified address, to be streamed from.
 */
public class PlayVideoAction extends ContentAction {

    protected PlayVideoAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public PlayVideoAction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        // The base fire runs the handler's check and actionDidFired first; false there means the
        // video is never requested.
        if (super.fire(s, listener))
        {
            // getUrl falls back to the raw content text when it is not a valid URL, so only
            // missing content takes the warning branch.
            String urlString = getUrl();
            if (urlString != null) {
                listener.didFiredPlayVideo(s, this, urlString);
            } else {
                Log.w("Action", "Fired play video from url action with empty URL");
            }

            return true;
        }

        return false;
    }

    @Override
    public String getCaption() {
        return "play video";
    }
}
