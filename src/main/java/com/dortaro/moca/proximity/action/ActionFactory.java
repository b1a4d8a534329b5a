/*
 * Turns one JSON object into a concrete Action by reading its type name and calling the matching
 * subclass constructor, which parses the rest of the object. CompositeAction calls back into
 * actionFromJson for each list element, so nested composites are built recursively. Any
 * JSONException raised by a subclass constructor propagates to the caller unchanged.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Fired Action object instances following from JSON representation.
 */
public class ActionFactory {

    static final String MOCA_ACTION_TYPE_KEY = "@type";

    /**
     * Names are compared ignoring case, so "showvideoaction" selects PlayVideoAction just as
     * "ShowVideoAction" does.
     */
    static final String MOCA_ACTION_TYPE_PLAY_VIDEO = "ShowVideoAction";
    static final String MOCA_ACTION_TYPE_PLAY_SOUND = "PlaySoundAction";
    static final String MOCA_ACTION_TYPE_SHOW_IMAGE = "ShowImageAction";
    static final String MOCA_ACTION_TYPE_SEND_LOCAL_PUSH = "SendLocalMessageAction";
    static final String MOCA_ACTION_TYPE_TAG = "TagAction";
    static final String MOCA_ACTION_TYPE_OPEN_URL = "OpenUrlAction";
    static final String MOCA_ACTION_TYPE_SHOW_HTML = "ShowHtmlAction";
    static final String MOCA_ACTION_TYPE_CUSTOM = "CustomAction";
    static final String MOCA_ACTION_TYPE_COMPOSITE = "CompositeAction";
    static final String MOCA_ACTION_TYPE_SHOW_CARD = "ShowCardAction";

    /**
     * Deserialize action object instance from json.
     *
     * @param json Action serialized as json object
     * @return Action object, corresponding to type specified only.
     * @throws JSONException Malformed JSON or unknown action type.
     */
    public static Action actionFromJson(JSONObject json) throws JSONException {
        // With assertions disabled, a null json instead fails at the next line with a
        // NullPointerException.
        assert (json != null);

        // In org.json, getString throws JSONException when the key is absent, so a missing type
        // surfaces as that exception.
        String type = json.getString(MOCA_ACTION_TYPE_KEY);
        if (type == null) {
            throw new JSONException("Expected action type");
        }

        // Checks run in order and the first case-insensitive match wins; the names are all
        // distinct, so the order does not affect which class is built.
        if (MOCA_ACTION_TYPE_PLAY_VIDEO.equalsIgnoreCase(type)) {
            return new PlayVideoAction(json);
        } else if (MOCA_ACTION_TYPE_PLAY_SOUND.equalsIgnoreCase(type)) {
            return new PlaySoundAction(json);
        } else if (MOCA_ACTION_TYPE_SHOW_IMAGE.equalsIgnoreCase(type)) {
            return new ShowImageAction(json);
        } else if (MOCA_ACTION_TYPE_SEND_LOCAL_PUSH.equalsIgnoreCase(type)) {
            return new LocalPushNotificationAction(json);
        } else if (MOCA_ACTION_TYPE_OPEN_URL.equalsIgnoreCase(type)) {
            return new OpenUrlAction(json);
        } else if (MOCA_ACTION_TYPE_SHOW_HTML.equalsIgnoreCase(type)) {
            return new ShowHtmlAction(json);
        } else if (MOCA_ACTION_TYPE_CUSTOM.equalsIgnoreCase(type)) {
            return new CustomAction(json);
        } else if (MOCA_ACTION_TYPE_COMPOSITE.equalsIgnoreCase(type)) {
            return new CompositeAction(json);
        } else if (MOCA_ACTION_TYPE_TAG.equalsIgnoreCase(type)) {
            return new TagAction(json);
        } else if (MOCA_ACTION_TYPE_SHOW_CARD.equalsIgnoreCase(type)) {
            return new ShowCardAction(json);
        }

        // Reached only when no name matched, for example "ShowVideo" without the "Action" suffix.
        throw new JSONException("Unsupported action type " + type);
    }
}
