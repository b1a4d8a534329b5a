package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.ProximityEventListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegates the decision to a ProximityEventListener, which shadows the inherited listener field.
 */
public class CustomTrigger extends BaseTrigger
{
	private ProximityEventListener _listener;
	private final String _customAttribute;
	
	protected CustomTrigger(ProximityEventListener listener, String customAttribute){
		_listener = listener;
		_customAttribute = customAttribute;
	}

    /**
     * Built from JSON no listener is set, so evaluation returns false until one is given.
     */
    protected CustomTrigger(JSONObject json) throws JSONException {
        _customAttribute = json.getString(MOCA_TRIGGER_CUSTOM_ATTR_KEY);
    }

	@Override
	public String getCaption() {
		return String.format("custom trigger with attribute %s", 
				_customAttribute);
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		if(_listener != null){
			return _listener.handleCustomTrigger(_customAttribute);
		}
		return false;
	}
}
