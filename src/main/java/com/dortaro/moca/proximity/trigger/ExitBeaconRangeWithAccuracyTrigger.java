/*
 * Fires when a beacon's accuracy moves outward past a distance threshold between two readings
 * while the beacon is still in range. The threshold comes from the constructor, and the source
 * reports the beacon with its zone and place.
 */
package com.dortaro.moca.proximity.trigger;

import android.annotation.SuppressLint;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;

import java.util.Date;

public class ExitBeaconRangeWithAccuracyTrigger extends BaseTrigger
{
private MOCABeacon _beacon;

	private double _accuracyThreshold = 1.0;
	
	protected ExitBeaconRangeWithAccuracyTrigger(MOCABeacon beacon, double accuracy){
		if(beacon == null){
			throw new IllegalArgumentException("beacon must not be null");
		}
		_beacon = beacon;
		_accuracyThreshold = accuracy;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String getCaption() {
		return String.format("when a user leaves '%s' beacon %.2f m proximity", 
				_beacon.getName(), 
				_accuracyThreshold);
	}

    @Override
	public boolean evaluateWithTime(Date date) {
	    MOCAProximity curState = _beacon.getProximity();
	    double prevAccuracy = _beacon.getPreviousAccuracy();
	    // Both comparisons are strict. With threshold 1.0, a previous 0.9 and a current 1.3 fire,
	    // but exactly 1.0 on either side does not. A beacon that drops to Unknown does not fire
	    // here.
	    return curState != MOCAProximity.Unknown && 
	        	prevAccuracy < _accuracyThreshold &&
	        	_beacon.getAccuracy() > _accuracyThreshold;
	}

    @Override
	public TriggerSource getSource(){
		return new TriggerSource(_beacon);
	}
}
