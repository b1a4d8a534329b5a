/*
 * Fires once as a place's region state moves into Inside: the current state is Inside and the
 * previous one was anything else, so staying inside does not fire again. The place is looked up by
 * id through the Resolver, and getSource reports only the place, with no zone or beacon.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterPlaceTrigger extends BaseTrigger
{	
	private final MOCAPlace _place;
	
	protected EnterPlaceTrigger(MOCAPlace place){
		_place = place;
	}

    /**
     * An id that is absent or does not resolve to a place throws, so a trigger parsed from JSON
     * always has a place.
     */
    protected EnterPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String placeId = json.getString(MOCA_TRIGGER_PLACE_ID_KEY);
        _place = resolver.getPlaceById(placeId);
        if(_place == null) {
            throw new JSONException("Missing place");
        }
    }

    public MOCAPlace getPlace(){
    	return _place;
    }
    
	@Override
	public String getCaption() {
		return String.format("when a user enters %s place", 
				_place.getName());
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		MOCARegionState prevState = _place.getPreviousState();
		MOCARegionState curState = _place.getCurrentState();
		return curState == MOCARegionState.Inside && 
			prevState != MOCARegionState.Inside;
	}

    @Override
	public TriggerSource getSource(){
        return new TriggerSource(_place);
	} 
}
