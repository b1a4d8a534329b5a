/*
 * Action that, once the handler allows it, passes its localized content text to the handler as the
 * text of a local notification.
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
 * Send local push notification with fixed message text.
 */
public class LocalPushNotificationAction extends ContentAction {

    protected LocalPushNotificationAction(Experience experience, Map<String, String> content) {
        super(experience, content);
    }

    public LocalPushNotificationAction(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Text comes from the entry for the device language, else the "default" entry; null when
     * neither exists.
     */
    public String getAlert() {
        final Object c = getContent();
        return c != null ? c.toString() : null;
    }

    @Override
    public String getCaption() {
        return "send local notification";
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        // The base fire asks the handler's checkActionFire and then calls actionDidFired; a
        // refusal or a null listener returns false, so listener is non-null inside this block.
        if (super.fire(s, listener))
        {
            final String alert = getAlert();
            if (alert != null) {
                listener.didFiredShowLocalNotification(s, this, alert);
            } else {
                Log.w("Action", "Fired local push notification with empty alert");
            }

            // Still returns true when the alert was missing and nothing was shown.
            return true;
        }

        return false;
    }
}
