/*
 * Fires on the evaluation where a beacon's proximity first becomes the configured value: the
 * previous reading differs and the current one equals it. With Near configured, for example, a
 * change from Far to Near fires, while Near to Near does not.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterBeaconRangeTrigger extends BaseTrigger
{
	private MOCABeacon _beacon;
	private MOCAProximity _proximity;
	
	protected EnterBeaconRangeTrigger(MOCABeacon beacon, MOCAProximity proximity){
		if(beacon == null){
			throw new IllegalArgumentException("beacon must not be null");
		}
		_beacon = beacon;
		_proximity = proximity;
	}

    /**
     * The beacon id must resolve or parsing fails. The proximity key is optional, so fromString
     * receives null when it is absent.
     */
    protected EnterBeaconRangeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);
        if(_beacon == null){
            throw new JSONException("Missing beacon");
        }
        _proximity = MOCAProximity.fromString(json.optString(MOCA_TRIGGER_PROXIMITY_KEY, null));
    }

	@Override
	public String getCaption() {
		return String.format("when a user approaches '%s' beacon (%s)", 
				_beacon.getName(), 
				_proximity.name());
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		MOCAProximity prevState = _beacon.getPreviousProximity();
		MOCAProximity curState = _beacon.getProximity();
		return prevState != _proximity && curState == _proximity;
	}

    @Override
	public TriggerSource getSource(){
		// Reports the beacon together with its zone and place.
		return new TriggerSource(_beacon);
	}
}
