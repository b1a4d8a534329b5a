/*
 * Records which place, zone and beacon an event came from, filling the higher levels from the
 * given one. A beacon supplies its zone and, when that zone is set, the zone's place; a zone
 * supplies its place; a place stands alone. Any level can be null, which the has methods report.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;

public class TriggerSource
{
	private MOCAPlace place;
	private MOCAZone zone;
	private MOCABeacon beacon;
	
	protected TriggerSource(){
	}
	
	/**
	 * A beacon with no zone leaves both the zone and the place null.
	 */
	protected TriggerSource(MOCABeacon beacon) {
		this.beacon = beacon;
		this.zone = beacon.getZone();
		if(zone != null){
			this.place = zone.getPlace();
		}
	}

	protected TriggerSource(MOCAPlace place) {
		this.place = place;
		this.zone = null;
		this.beacon = null;
	}

	protected TriggerSource(MOCAZone zone) {
		this.place = zone.getPlace();
		this.zone = zone;
		this.beacon = null;
	}

	public MOCABeacon getBeacon(){
		return beacon;
	}
	public MOCAZone getZone(){
		return zone;
	}
	public MOCAPlace getPlace(){
		return place;
	}
	
	public boolean hasBeacon(){
		return beacon != null;
	}
	public boolean hasZone(){
		return zone != null;
	}
	public boolean hasPlace(){
		return place != null;
	}
}
