/*
 * Action that, once the handler allows it, passes its localized content text to the handler as the
 * sound to play.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySoundAction extends ContentAction {

    protected PlaySoundAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public PlaySoundAction(JSONObject json) throws JSONException {
        super(json);
    }


    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        // A refusal by the handler's check, or a null listener, makes the base fire return false
        // and skips playback.
        if (super.fire(s, listener))
        {
            final String sound = getSound();
            if (sound != null) {
                listener.didFiredPlaySound(s, this, sound);
            } else {
                Log.w("Action", "Fired play sound with empty sound");
            }

            return true;
        }

        return false;
    }

    /**
     * Content is taken as plain text, not through getUrl, so it is handed to the handler exactly
     * as stored; null when neither the language entry nor the "default" entry exists.
     */
    private String getSound() {
        final Object content = getContent();
        return content != null ? content.toString() : null;
    }

    @Override
    public String getCaption() {
        return "play sound";
    }
}
