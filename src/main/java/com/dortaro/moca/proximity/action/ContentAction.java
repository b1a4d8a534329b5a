package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Experience;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction layer for actions linking URL or text content to be addressed.
 */
public abstract class ContentAction extends BaseAction {

    private final Map<String, String> _content;
    private final Map<String, String> _bgAlert;
    private String _defaultContent;

    protected ContentAction(Experience experience, Map<String, String> content) {
        super(experience);
        _content = content;
        // Holds the caller's map itself, not a copy; its "default" entry becomes the fallback
        // content.
        _defaultContent = content.get(MOCA_ACTION_CONTENT_DEFAULT_KEY);
        _bgAlert = new HashMap<String, String>();
    }

    protected ContentAction(JSONObject json) throws JSONException {
        JSONObject contentObj;

        _content = new HashMap<String, String>();
        // getJSONObject throws if "content" is absent, so the null check is only defensive.
        contentObj = json.getJSONObject(MOCA_ACTION_CONTENT_KEY);
        if (contentObj != null) {
            String key;
            Iterator<String> keyStream = contentObj.keys();
            while (keyStream.hasNext()) {
                key = keyStream.next();
                // Every value must be readable as a string, or parsing fails.
                _content.put(key, contentObj.getString(key));
            }
        }

        _defaultContent = _content.get(MOCA_ACTION_CONTENT_DEFAULT_KEY);

        _bgAlert = new HashMap<String, String>();
        // background alert is optional
        final JSONObject bgAlertObj = json.optJSONObject("bgAlert");
        if (bgAlertObj != null) {
            String key;
            Iterator<String> keyStream = bgAlertObj.keys();
            while (keyStream.hasNext()) {
                key = keyStream.next();
                _bgAlert.put(key, bgAlertObj.getString(key));
            }
        }
    }

    /**
     * Return localized content for this action.
     * Content id could be an URL to open/fetch or on a simple string to show (locally or as push)
     *
     * @return string to address or <code>null</code> if not specified
     */
    @Override
    public Object getContent() {
        if (_content != null) {
            // Lookup by bare language code, such as "es", falls back to the "default" entry; with
            // neither, the result is null.
            String language = Locale.getDefault().getLanguage();
            if (language == null) {
                language = "en";
            }

            final String content = _content.get(language);
            if (content != null) {
                return content;
            }
        }

        return _defaultContent;
    }

    @Override
    public String getCaption() {
        return String.valueOf(getContent());
    }

    protected String getUrl() {
        Object urlObj = getContent();
        if (urlObj == null) return null;

        try {
            // The URL is checked only; text that does not parse as a URL is still returned
            // unchanged.
            URL url = new URL(urlObj.toString());
            return url.toString();
        } catch (Exception e) {
            // in case not a valid url
            return urlObj.toString();
        }
    }

    @Override
    public String getBackgroundAlert() {
        // in case there's some more explicit alert for the user defined
        if (_bgAlert != null) {
            // Same lookup order as content: device language, then "default", then the fixed text
            // below.
            String language = Locale.getDefault().getLanguage();
            if (language == null) language = "en";

            String content = _bgAlert.get(language);
            if (content != null) return content;

            content = _bgAlert.get(MOCA_ACTION_CONTENT_DEFAULT_KEY);
            if (content != null) return content;
        }

        return getDefaultBackgroundAlert();
    }

    /**
     * Alert text used when no background alert is defined for the action.
     *
     * @return default background alert text
     */
    public String getDefaultBackgroundAlert() {
        return "You have new content available. See it now?";
    }
}
