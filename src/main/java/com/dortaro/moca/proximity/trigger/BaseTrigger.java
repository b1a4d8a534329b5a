/*
 * Base for triggers. It holds the listener set through setTriggerListener, never fires by default
 * because evaluateWithTime returns false, and reports an empty TriggerSource. Subclasses override
 * evaluation and, when they are tied to a beacon, place or zone, the source.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.TriggerListener;

import java.util.Date;

abstract public class BaseTrigger implements Trigger, TriggerConstants
{
	protected TriggerListener _listener;
	
	/**
	 * These hide the same-named keys inherited from TriggerConstants and hold identical values, so
	 * subclasses see the same strings either way.
	 */
	static final String MOCA_TRIGGER_BEACON_ID_KEY = "beaconId";
	static final String MOCA_TRIGGER_PLACE_ID_KEY = "placeId";
	static final String MOCA_TRIGGER_ZONE_ID_KEY = "zoneId";
	static final String MOCA_TRIGGER_PROXIMITY_KEY = "proximity";
	static final String MOCA_TRIGGER_ACCURACY_KEY = "accuracy";
	static final String MOCA_TRIGGER_COMPOSITE_LIST_KEY = "list";
	static final String MOCA_TRIGGER_CUSTOM_ATTR_KEY = "customAttribute";
	
	@Override
	public void setTriggerListener(TriggerListener listener) {
		_listener = listener;
	}
	
	@Override
	public TriggerListener getTriggerListener() {
		return _listener;
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		return false;
	}
	
	@Override
	public TriggerSource getSource(){
		return new TriggerSource();
	}
}
