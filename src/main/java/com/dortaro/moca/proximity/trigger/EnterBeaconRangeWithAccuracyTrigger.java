/*
 * Fires whenever a beacon is in range and its accuracy is at or under a threshold that the caption
 * gives in metres. It checks no previous state, so it stays true on every evaluation while the
 * beacon remains that close.
 */
package com.dortaro.moca.proximity.trigger;

import android.annotation.SuppressLint;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;

import java.util.Date;

public class EnterBeaconRangeWithAccuracyTrigger extends BaseTrigger
{
	private MOCABeacon _beacon;
	private double _accuracyThreshold = 1.0;
	
	protected EnterBeaconRangeWithAccuracyTrigger(MOCABeacon beacon, double accuracy){
		if(beacon == null){
			throw new IllegalArgumentException("beacon must not be null");
		}
		_beacon = beacon;
		_accuracyThreshold = accuracy;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String getCaption() {
		return String.format("when a user is closer than %.2f m to '%s' beacon", 
				_accuracyThreshold, 
				_beacon.getName());
	}
	
	@Override
	public boolean evaluateWithTime(Date date) {
		MOCAProximity curState = _beacon.getProximity();
		// With threshold 1.0, an accuracy of 0.8 fires and 1.2 does not; an Unknown proximity
		// never fires, whatever the accuracy.
		return curState != MOCAProximity.Unknown && _beacon.getAccuracy() <= _accuracyThreshold;
	}

    @Override
	public TriggerSource getSource(){
		return new TriggerSource(_beacon);
	}
}
