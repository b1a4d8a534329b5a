/*
 * Keeps one id-keyed map of places, zones, beacons, segments, campaigns and experiences so that
 * parsed objects can later be looked up by id. Adding a place also stores each of its zones. An
 * experience is stored only when its campaign id already resolves, so campaigns must be added
 * before their experiences.
 */
package com.dortaro.moca.proximity.helpers;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Campaign;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.Segment;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class Resolver {

    /**
     * All kinds share one map: a later add with the same id replaces the earlier object, an
     * unknown id makes a getter return null, and an id that maps to another kind can throw
     * ClassCastException in the getter.
     */
    private final Map<String, Object> _map = new HashMap<String, Object>();

    public MOCAPlace getPlaceById(String id) {
        return (MOCAPlace) _map.get(id);
    }

    public MOCABeacon getBeaconById(String id) {
        return (MOCABeacon) _map.get(id);
    }

    public MOCAZone getZoneById(String id) {
        return (MOCAZone) _map.get(id);
    }

    public Segment getSegmentById(String id) {
        return (Segment) _map.get(id);
    }
    
    public void add(String id, Object object){
    	_map.put(id, object);
    }

    public void add(Place place){
        _map.put(place.getId(), place);
        for(MOCAZone zone : place.getZones()){
            _map.put(zone.getId(), zone);
        }
    }

    public void add(Segment segment){
        _map.put(segment.getId(), segment);
    }

    public void add(Beacon beacon) {
        _map.put(beacon.getId(), beacon);
    }

    public void add(Campaign c){
        _map.put(c.getId(), c);
    }

    /**
     * Resolves the campaign first; when it is missing, the experience is logged and dropped,
     * neither stored nor linked to any campaign.
     */
    public void add(Experience e){
        Campaign c = (Campaign) _map.get(e.getCampaignId());
        if(c == null){
            MLog.w("Experience with invalid campaign id = " + e.getCampaignId());
            return;
        }
        _map.put(e.getId(), e);
        c.addExperience(e);
    }
}
