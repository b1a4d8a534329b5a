/*
 * Fires when a zone's state changes into Inside from any other state; repeated evaluations while
 * the zone stays Inside return false. The zone is resolved by id during parsing, and its source
 * carries the zone and the place it belongs to.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterZoneTrigger extends BaseTrigger
{
	private final MOCAZone _zone;
	
	protected EnterZoneTrigger(MOCAZone zone){
		_zone = zone;
	}

    public MOCAZone getZone() {
        return _zone;
    }

    /**
     * Parsing fails with JSONException when the zone id is absent or unknown to the Resolver.
     */
    protected EnterZoneTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String id = json.getString(MOCA_TRIGGER_ZONE_ID_KEY);
        _zone = resolver.getZoneById(id);
        if(_zone == null){
            throw new JSONException("Missing zone");
        }
    }

    @Override
	public String getCaption() {
		return String.format("when a user enters %s zone", 
				_zone.getName());
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		MOCARegionState prevState = _zone.getPreviousState();
		MOCARegionState curState = _zone.getCurrentState();
		return curState == MOCARegionState.Inside && 
			prevState != MOCARegionState.Inside;
	}

    @Override
	public TriggerSource getSource() {
		return new TriggerSource(_zone);
	}
}
