/*
 * Fires when a beacon leaves a state. With a configured proximity it fires when the previous
 * reading was that proximity and the current one is not. With none, it fires when the beacon drops
 * out of range, going from any known proximity to Unknown. Constructors reject a null beacon, and
 * the two-argument one also rejects Unknown as the proximity.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitBeaconRangeTrigger extends BaseTrigger
{
	private MOCABeacon _beacon;
	private MOCAProximity _proximity;
	
	protected ExitBeaconRangeTrigger(MOCABeacon beacon){
		if(beacon == null){
			throw new IllegalArgumentException("beacon must not be null");
		}
		_beacon = beacon;
		_proximity = null;
	}
	
	/**
	 * Leaving Unknown would mean coming into range, which is why Unknown is refused here; null is
	 * accepted and selects the out-of-range behaviour.
	 */
	protected ExitBeaconRangeTrigger(MOCABeacon beacon, MOCAProximity proximity){
		if(beacon == null){
			throw new IllegalArgumentException("beacon must not be null");
		}
		_beacon = beacon;
        if (proximity == MOCAProximity.Unknown) {
            throw new IllegalArgumentException("proximity must not be unknown");
        }
		_proximity = proximity;
	}

    protected ExitBeaconRangeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);
        if(_beacon == null){
            throw new JSONException("Missing beacon");
        }
        // TriggerFactory builds an ExitBeaconTrigger when the proximity key is missing.
        _proximity = MOCAProximity.fromString(json.optString(MOCA_TRIGGER_PROXIMITY_KEY, null));
    }

	@Override
	public String getCaption() {
		// A null proximity is shown as "any" in the caption.
		return String.format("when a user leaves '%s' beacon (%s)", 
				_beacon.getName(), 
				_proximity != null ? _proximity.name() : "any");
	}

	@Override
	public boolean evaluateWithTime(Date date) {
		MOCAProximity prevState = _beacon.getPreviousProximity();
		MOCAProximity curState = _beacon.getProximity();
		// without a proximity the trigger fires when the beacon goes out of range
		if(_proximity == null){
	        // For example, Near to Unknown fires, but Unknown to Unknown does not.
	        return prevState != MOCAProximity.Unknown &&
	        	curState == MOCAProximity.Unknown;			
		}
		else{
	        // With Immediate configured, a move from Immediate to Near or from Immediate to
	        // Unknown fires, while Near to Immediate does not.
	        return prevState == _proximity &&
	        	curState != _proximity;
		}
	}

    @Override
	public TriggerSource getSource(){
		return new TriggerSource(_beacon);
	}
}
