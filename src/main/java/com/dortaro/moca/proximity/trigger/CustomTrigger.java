package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.proximity.Trigger;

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
     * Built from JSON no listener is set: ProximityData.setListener hands it one.
     */
    protected CustomTrigger(JSONObject json) throws JSONException {
        _customAttribute = json.getString(MOCA_TRIGGER_CUSTOM_ATTR_KEY);
    }

    /**
     * Hands the listener to the trigger if it is a custom one, or to the custom triggers in a
     * composite.
     */
    public static void setListener(Trigger trigger, ProximityEventListener listener) {
        if (trigger instanceof CustomTrigger) {
            ((CustomTrigger) trigger)._listener = listener;
        } else if (trigger instanceof CompositeTrigger) {
            for (Trigger t : ((CompositeTrigger) trigger)._triggers) {
                setListener(t, listener);
            }
        }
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
