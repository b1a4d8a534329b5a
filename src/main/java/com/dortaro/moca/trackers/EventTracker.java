/*
 * Turns SDK callbacks into analytics events and queues them through track, which hands each one to
 * StorageManager.addEventAsync. Each method builds a Dimension-to-value map. Some seed it with
 * instance properties such as country, language and device type, and most add data from the
 * instance's last stored location. The map is wrapped in an Event named _start_session, _session,
 * _geo, _push, _proximity, _action or _custom. The map-building methods catch any exception and
 * return false; otherwise the boolean is whatever addEventAsync returns. start sends an upload
 * intent to SyncService, whose creation also schedules the repeating sync and upload alarms.
 */
package com.dortaro.moca.trackers;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.core.User;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.GeoHashUtils;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {

	/**
	 * Supplies the application, instance and storage manager; the instance and storage manager are
	 * looked up on every call rather than cached.
	 */
	private final MOCA.LibContext _ctx;
	
	private EventTracker(MOCA.LibContext ctx) {
		_ctx = ctx;
	}

	public void start()
	{
		try {
			Application app = _ctx.getApplication();
			// start upload schedulers
			Intent i = new Intent(app, SyncService.class);
			i.setAction(MOCACoreReceiver.ACTION_UPLOAD);
			// A plain intent without a wake lock; SyncService runs one upload right away and, on
			// creation, schedules its alarms.
			app.startService(i);
			
		} catch(Exception e) {
			// Failure to start the service is only logged; tracking still queues events.
			MLog.w("Can't start EventTracker schedulers");
		}
	}
	public void stop()
	{
	}
	private Instance getInstance() {
		return _ctx.getInstance();
	}
	private StorageManager getStorage()
	{
		return _ctx.getStorageManager();
	}
	
	/**
	 * Returns a new tracker on every call; trackers share state only through the context.
	 */
	public static EventTracker getInstance(MOCA.LibContext ctx)
	{
		return new EventTracker(ctx);
	}
	
	public boolean trackStartFirstSession() {
		try {
			// Session start and session end send the same fourteen dimensions and differ only in
			// event name.
			final Dimension[] keys = {
					  Dimension.COUNTRY,
					  Dimension.LANG,
					  Dimension.DEVICE_TYPE,
					  Dimension.DEVICE_MODEL,
					  Dimension.CARRIER,
					  Dimension.OS,
					  Dimension.OS_VERSION,
					  Dimension.LOCATION_STATUS,
					  Dimension.PUSH_STATUS,
					  Dimension.IS_NEW_INSTANCE,
					  Dimension.MOCA_VERSION,
					  Dimension.CAMPAIGN,
					  Dimension.SOURCE,
					  Dimension.DEVICE_NAME,
					};
			// A failure here, for example a null instance, is caught below and reported as false.
			Map<Dimension,Object> properties = getInstance().getPropertiesForKeys(keys);
			return track(Event.create("_start_session", properties));
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean trackEndSession() {
		try {
			final Dimension[] keys = {
					  Dimension.COUNTRY,
					  Dimension.LANG,
					  Dimension.DEVICE_TYPE,
					  Dimension.DEVICE_MODEL,
					  Dimension.CARRIER,
					  Dimension.OS,
					  Dimension.OS_VERSION,
					  Dimension.LOCATION_STATUS,
					  Dimension.PUSH_STATUS,
					  Dimension.IS_NEW_INSTANCE,
					  Dimension.MOCA_VERSION,
					  Dimension.CAMPAIGN,
					  Dimension.SOURCE,
					  Dimension.DEVICE_NAME,					  
					};
			Map<Dimension,Object> properties = getInstance().getPropertiesForKeys(keys);
			
			// The end of a session is recorded under the name _session.
			return track(Event.create("_session", properties));
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean trackUserLogin(User user) {
		return false;
	}
	
	public boolean trackUserLogout(User user, long durationMs) {
		return false;
	}

	/**
	 * Geohash length in characters for _geo, _push and _action events; proximity events call
	 * encode without a length and get GeoHashUtils' default.
	 */
	private static final int GeoHashLength = 9;
	
	public boolean trackGeoLocation(Location location) {
		try {
			final Dimension[] keys = {
					  Dimension.COUNTRY,
					  Dimension.LANG,
					  Dimension.DEVICE_TYPE,				  
					};
			Map<Dimension,Object> properties = getInstance().getPropertiesForKeys(keys);
	
			properties.put(Dimension.GEO_T, location.getTime());
			double lati = location.getLatitude();
			double longi = location.getLongitude();
			properties.put(Dimension.GEO_LATITUDE, lati);
			properties.put(Dimension.GEO_LONGITUDE, longi);
			properties.put(Dimension.GEO_ALTITUDE, location.getAltitude());
			// Accuracy and speed are floats on Location and are widened so that all the numeric
			// geo values are stored as doubles.
			properties.put(Dimension.GEO_ACCURACY, (double)location.getAccuracy());
			properties.put(Dimension.GEO_SPEED, (double)location.getSpeed());
			properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
			
			return track(Event.create("_geo", properties));
		} catch(Exception e) {
			return false;
		}
	}
	
	
	public boolean trackPush(String actionId, ApplicationState appState) {
		try {
			// Uses the last location stored on the instance, not a fresh fix; with none, only the
			// app state and any action id are added.
			Location lastLocation = getInstance().getLastLocation();
			
			final Dimension[] keys = {
					  Dimension.COUNTRY,
					  Dimension.LANG,
					  Dimension.DEVICE_TYPE,					  
			};
			Map<Dimension,Object> properties = getInstance().getPropertiesForKeys(keys);
					
			// Stored as the enum ordinal, so reordering ApplicationState changes the recorded
			// values.
			properties.put(Dimension.APP_STATE, appState.ordinal());
			if (lastLocation != null) {
				properties.put(Dimension.GEO_T, lastLocation.getTime());
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				properties.put(Dimension.GEO_LATITUDE, lati);
				properties.put(Dimension.GEO_LONGITUDE, longi);
				properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
			}
			
			if (actionId != null) {
				// The action id is recorded under the EXPERIENCE dimension.
				properties.put(Dimension.EXPERIENCE, actionId);
			}
			return track(Event.create("_push", properties));
		} catch(Exception e) {
			return false;
		}	
	}
	public boolean trackActionWithVerb(Action action, String verb) {
		// Goes through trackAction with a null extra, so the event carries no ITEM.
		return trackAction(action, verb, null);		
	}
	public boolean trackActionWithVerb(Action action, String verb, String url) {
		Experience e = action.getExperience();
		if (e != null) {
			// The url is recorded as the ITEM dimension; returns false when the action has no
			// experience.
			return trackCampaignAction(e, verb, url, null);
		}
		else
			return false;
	}
	
	public boolean trackActionWithTag(Action action, String verb, String tag, String value) {
		Experience e = action.getExperience();
		if (e != null) {
			return trackCampaignAction(e, verb, tag, value);
		}
		else
			return false;
	}
	
	public boolean trackProximity(String verb, MOCABeacon beacon, MOCAProximity proxToSend, Double accuracy, Double dwellTimeSec) {
		try {
			// The asserts run only when assertions are enabled; a null beacon otherwise fails the
			// cast or the method calls and returns false.
			assert(verb != null);
			assert(beacon != null);
			if (!(beacon instanceof MOCABeacon))
				return false;

			Beacon bb = (Beacon)beacon;
			String zoneId = bb.getZoneId();
			String placeId = bb.getPlaceId();
			Location lastLocation = getInstance().getLastLocation();
			
			// Starts empty, so proximity events carry no country, language or device dimensions.
			Map<Dimension,Object> properties = new HashMap<Dimension,Object>();
			
			properties.put(Dimension.VERB, verb);			
			properties.put(Dimension.BEACON, bb.getId());
			// Missing zone or place ids become empty strings here, whereas trackCampaignAction
			// stores null for them.
			properties.put(Dimension.ZONE, zoneId != null ? zoneId : "");
			properties.put(Dimension.PLACE, placeId != null ? placeId : "");
			if (lastLocation != null) {
				properties.put(Dimension.GEO_T, lastLocation.getTime());
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
			}
			// Null and Unknown proximities are left out, and a known one is stored as its ordinal.
			if (proxToSend != null && proxToSend != MOCAProximity.Unknown) {
				properties.put(Dimension.PROXIMITY, proxToSend.ordinal());
			}
			if (dwellTimeSec != null) {
				// longValue truncates, so 12.9 seconds is recorded as 12.
				properties.put(Dimension.VISIT_DWELL_TIME, dwellTimeSec.longValue());
			}

			return track(Event.create("_proximity", properties));
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean trackProximity(String verb, MOCABeacon beacon, MOCAProximity proxToSend) {		
		return trackProximity(verb, beacon, proxToSend, null/*accuracy*/,null/*dwellTime*/);
	}
	
	public boolean trackProximity(String verb, MOCABeacon beacon) {		
		return trackProximity(verb, beacon, null/*proximity*/,null/*accuracy*/,null/*dwellTime*/);
	}
	
	public boolean trackEndProximitySighting(MOCABeacon beacon, double dwellTimeSec) {
		// The end of a sighting is recorded with the verb "sighting" plus its dwell time; no
		// proximity is sent.
		return trackProximity("sighting", beacon, null,null,dwellTimeSec);
	}
	
	public boolean trackProximity(String verb, MOCAPlace place) {
		try {
			assert(verb != null);
			assert(place != null);
			
			Location lastLocation = getInstance().getLastLocation();

			Map<Dimension,Object> properties = new HashMap<Dimension,Object>();
			
			// Place events carry the verb, place id and geohash time only, with no latitude or
			// longitude.
			properties.put(Dimension.VERB, verb);			
			properties.put(Dimension.PLACE, place.getId());
			if (lastLocation != null) {
				properties.put(Dimension.GEO_T, lastLocation.getTime());
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
			}
			
			return track(Event.create("_proximity", properties));
		} catch(Exception e) {
			return false;
		}		
	}
	
	public boolean trackProximity(String verb, MOCAZone zone) {
		try { 
			assert(verb != null);
			assert(zone != null);
			
			Location lastLocation = getInstance().getLastLocation();
	
			Map<Dimension,Object> properties = new HashMap<Dimension,Object>();
			
			properties.put(Dimension.VERB, verb);			
			properties.put(Dimension.ZONE, zone.getId());
			// A zone without a place throws here, which is caught and returned as false.
			properties.put(Dimension.PLACE, zone.getPlace().getId());
			if (lastLocation != null) {
				properties.put(Dimension.GEO_T, lastLocation.getTime());
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
			}
			
			return track(Event.create("_proximity", properties));
		} catch(Exception e) {
			return false;
		}	
	}
	
	public boolean trackActive() {
		return true;
	}
	
	public boolean track(Event e) {
		// The only path to storage; every other track method ends here.
		return getStorage().addEventAsync(e);
	}
	
	// allow external track for custom events
	public boolean trackCustom(String verb) {
		// Custom events use the Event setters instead of a Dimension map, and exceptions are not
		// caught in these overloads.
		Event e = Event.create("_custom");
		e.setVerb(verb);
		return track(e);
	}
	
	public boolean trackCustom(String verb, String category, String item, long value) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setCategory(category).setItem(item).setValue(value);
		return track(e);
	}
	
	public boolean trackCustom(String verb, String category, String item) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setCategory(category).setItem(item);
		return track(e);
	}
	
	public boolean trackCustom(String verb, String item, long value) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setItem(item).setValue(value);
		return track(e);
	}
	
	public boolean trackCustom(String verb, String item) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setItem(item);
		return track(e);
	}
	
	public boolean trackCustom(String verb, long value) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setValue(value);
		return track(e);
	}
	
	public boolean trackCustom(String verb, Map<String,Object> properties) {
		Event e = Event.create("_custom");
		e.setVerb(verb).setCustomProperties(properties);
		return track(e);
	}
	
	
	public boolean trackLaunchingPush() {
		// Records a push that opened the app, with no action id and the Inactive app state.
		return trackPush(null, ApplicationState.Inactive);
	}
	
	public boolean trackCampaignAction(Experience exp, String verb, String item, String value) {
		try {
			assert(exp != null);
			
			Location lastLocation = getInstance().getLastLocation();
					
			final Dimension[] keys = {
					  Dimension.COUNTRY,
					  Dimension.LANG,
					  Dimension.DEVICE_TYPE,				  
			};			  
			Map<Dimension,Object> properties = getInstance().getPropertiesForKeys(keys);
		
			String beaconId = null;
			String zoneId = null;
			String placeId = null;
			// A null trigger throws and yields false; a null source leaves all three ids null.
			TriggerSource source = exp.getTrigger().getSource();
			if (source != null) {
				if (source.hasBeacon()) {
					beaconId = source.getBeacon().getId();
				}
				if (source.hasZone()) {
					zoneId = source.getZone().getId();
				}
				if (source.hasPlace()) {
					placeId = source.getPlace().getId();
				}
			}
			
			// Verb, item and value are added only when non-null, so a tag action with a null value
			// has no VALUE entry.
			if (verb != null) {
				properties.put(Dimension.VERB, verb);
			}
			if (item != null) {
				properties.put(Dimension.ITEM, item);
			}
			if (value != null) {
				properties.put(Dimension.VALUE, value);
			}
			properties.put(Dimension.CAMPAIGN, exp.getCampaignId());
			properties.put(Dimension.EXPERIENCE, exp.getId());				
			// The ids are put even when null, so the map holds explicit null entries for missing
			// beacon, zone or place.
			properties.put(Dimension.BEACON, beaconId);
			properties.put(Dimension.ZONE, zoneId);
			properties.put(Dimension.PLACE, placeId);
			if (lastLocation != null) {
				properties.put(Dimension.GEO_T, lastLocation.getTime());
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				properties.put(Dimension.GEO_LATITUDE, lati);
				properties.put(Dimension.GEO_LONGITUDE, longi);
				properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
			}
			
			return track(Event.create("_action", properties));
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns false when the action has no experience; an exception from getExperience itself is
	 * not caught here.
	 */
	public boolean trackAction(Action action, String verb) {
		Experience exp = action.getExperience();
		if (exp != null) {
			return trackCampaignAction(exp, verb, null, null);		
		}
		else return false;
	}
	
	public boolean trackAction(Action action, String verb, String extra) {
		Experience exp = action.getExperience();
		if (exp != null) {
			// The extra string is recorded as ITEM, with no VALUE.
			return trackCampaignAction(exp, verb, extra, null);		
		}
		else return false;
	}
	
	public boolean trackTagAction(Action action, String verb, String tag, String value) {
		Experience exp = action.getExperience();
		if (exp != null) {
			return trackCampaignAction(exp, verb, tag, value);		
		}
		else return false;
	}
}
