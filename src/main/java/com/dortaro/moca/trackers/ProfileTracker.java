package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.Profile;

/**
 * Profile tracker provides a way to track system events which change the
 * instance profile and the instance state.
 */
public class ProfileTracker {

	/**
	 * Library context; the instance is looked up on every call, so it may be null before setup.
	 */
	private final MOCA.LibContext _ctx;
	
	private ProfileTracker(MOCA.LibContext ctx) {
		_ctx = ctx;
	}
				
	private Instance getInstance() {
		return _ctx.getInstance();
	}
	
	private Profile getInstanceProfile() {
		Instance ii = _ctx.getInstance();
		// A missing instance gives null, and callers then skip the update.
		return ii != null ? ii.getProfile() : null;
	}
	
	public static ProfileTracker getInstance(MOCA.LibContext ctx)
	{
		return new ProfileTracker(ctx);
	}
	
	/**
	 * Track geo location
	 */
	public void trackGeoLocation(Location location) {
		try {
			Instance ii = getInstance();
			if (ii != null) {
				// Every method here swallows exceptions, so a tracking failure never reaches the
				// caller and is not logged.
				ii.setLastLocation(location);
			}
		} catch(Exception e) {}	
	}
	
	/**
	 * Track add tag event and save to instance
	 */
	public void trackAddTag(String tagName, String value) {
		try {
			Instance ii = getInstance();
			if (ii != null) {
				ii.addTag(tagName, value);
			}
		} catch(Exception e) {}	
	}
	
	/**
	 * Track enter place event and update profile
	 */
	public void trackEnterPlace(String placeId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didEnterPlace(placeId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track exit place event and update profile
	 */
	public void trackExitPlace(String placeId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didExitPlace(placeId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track enter zone event and update profile
	 */
	public void trackEnterZone(String zoneId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didEnterZone(zoneId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track exit zone event and update profile
	 */
	public void trackExitZone(String zoneId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didExitZone(zoneId);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Track fired action and update profile
	 */
	public void trackBeaconAction(String beaconId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				// Marks the beacon in the profile as having fired an action.
				p.didFiredAction(beaconId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track enter beacon event and update profile
	 */
	public void trackEnterBeacon(String beaconId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didEnterBeacon(beaconId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track exit beacon event and update profile
	 */
	public void trackExitBeacon(String beaconId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didExitBeacon(beaconId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track begin sighting beacon event and update profile
	 */
	public void trackBeginBeaconSighting(String beaconId) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				p.didBeginSighting(beaconId);
			}
		} catch(Exception e) {}
	}	
	
	/**
	 * Track end sighting beacon event and update profile
	 */
	public void trackEndBeaconSighting(String beaconId, double dwellTimeSec) {
		try {
			Profile p = getInstanceProfile();
			if (p != null) {
				// Passes the dwell time in seconds to the profile as a double.
				p.didEndSighting(beaconId, dwellTimeSec);
			}
		} catch(Exception e) {}
	}	
}
