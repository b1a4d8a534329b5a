/*
 * Builds a place from JSON with an id, a name, a description, an optional circular geofence and
 * its zones, and tracks whether the user is inside it. Zones report entry and exit through
 * didEnterZone and didExitZone. These derive the place's state and pass it to updateState, which
 * shifts previous and current state and notifies the listener on enter or exit transitions. Events
 * reach a listener only after setListener has been called. equals and hashCode use the id alone.
 */
package com.dortaro.moca.proximity;

import android.location.Location;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.location.GeoFence;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "place" is arbitrary logical, geographical and/or functional zone
 * which contains one or more beacons.
 * 
 * @see Zone
 * @see Beacon
 */
public class Place implements MOCAPlace, Iterable<Zone> {

    private static final String MOCA_PLACE_DESCRIPTION_KEY ="description";
    private static final String MOCA_PLACE_NAME_KEY ="name";
    private static final String MOCA_PLACE_ZONES_KEY = "zones";
    private static final String MOCA_PLACE_GEOFENCE_KEY = "geoFence";
    private static final String MOCA_PLACE_GEOFENCE_LATI_KEY = "latitude";
    private static final String MOCA_PLACE_GEOFENCE_LONGI_KEY = "longitude";
    private static final String MOCA_PLACE_GEOFENCE_RADIUS_KEY = "radius";
    private static final String MOCA_PLACE_CONFIG_KEY = "config";
    private static final String MOCA_PLACE_ID_KEY = "placeId";
    private static final String MOCA_PLACE_GEOFENCE_TYPE_KEY = "type";

    private String _id;
    private String _name;
    private String _description;
    
    private GeoFence _geoFence;

    private List<Zone> _zones = new LinkedList<Zone>();
    
    private ProximityEventListener _listener;
    
    private MOCARegionState _currentState;
    private MOCARegionState _previousState;

    /**
     * Construct Place from JSON.
     * @param json
     * @return
     * @throws JSONException
     */
    public static Place fromJson(JSONObject json) throws JSONException {
        // Required keys (placeId, config, name, description, zones) are read with get* calls,
        // which throw JSONException when absent; only the geoFence object is optional.
        Place p = new Place();

        String id = json.getString(MOCA_PLACE_ID_KEY);
        p.setId(id);

        JSONObject cfgObj = json.getJSONObject(MOCA_PLACE_CONFIG_KEY);

        String name = cfgObj.getString(MOCA_PLACE_NAME_KEY);
        p.setName(name);

        p.setDescription(cfgObj.getString(MOCA_PLACE_DESCRIPTION_KEY));

        //Get geofence (if any)
        JSONObject geoObj = cfgObj.optJSONObject(MOCA_PLACE_GEOFENCE_KEY);
        if (geoObj != null) {
            // A fence of any other type leaves getGeoFence null without failing, so
            // ProximityData's geofence queries leave this place out.
            int fenceType = geoObj.getInt(MOCA_PLACE_GEOFENCE_TYPE_KEY);
            //only fence type 0 (circle) is supported
            if (fenceType == 0) {
                double lati = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LATI_KEY);
                double longi = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LONGI_KEY);
                double radius = geoObj.getDouble(MOCA_PLACE_GEOFENCE_RADIUS_KEY);

                // Location serves only as the latitude/longitude holder for the circle center; the
                // radius is taken from the JSON as is.
                Location center = new Location("");
                center.setLatitude(lati);
                center.setLongitude(longi);

                p.setGeoFence(new GeoFence(center, radius));
            }
        }
        
        JSONArray arr = json.getJSONArray(MOCA_PLACE_ZONES_KEY);
        // Each zone is handed this Place while it is still being built, after id, name,
        // description and geofence are set.
        List<Zone> zones = loadZonesFromJson(p, arr);
        p.setZones(zones);
        
        p.setPreviousState(MOCARegionState.Unknown);
        p.setCurrentState(MOCARegionState.Unknown);
        
        return p;
    }
    
    /**
     * A zone that fails to parse aborts the whole place, because the exception propagates instead
     * of being skipped.
     */
    private static List<Zone> loadZonesFromJson(Place p, JSONArray arr) throws JSONException {
        List<Zone> result = new LinkedList<Zone>();
        for (int i=0; i<arr.length(); i++) {
            Zone zone = Zone.fromJson(arr.getJSONObject(i), p);
            result.add(zone);
        }
        return result;
    }
    
    
    protected Place() {
        // Both states start as Unknown, so the first move to Inside fires didEnterPlace.
        _previousState = MOCARegionState.Unknown;
        _currentState = MOCARegionState.Unknown;
    }
    
    /**
     * Notify place that user entered a zone
     * @param z
     */
    public void didEnterZone(Zone z) {
        // Entering any single zone marks the whole place Inside; updateState fires didEnterPlace
        // only if the place was not already Inside.
        updateState(MOCARegionState.Inside);
    }
    
    /**
     * Notify place that user exited a zone
     * @param z
     */
    public void didExitZone(Zone z) {
        // The state is derived from all zones: one Inside zone keeps the place Inside through an
        // early return with no update; otherwise any Unknown zone gives Unknown, else Outside.
        // Example: zones Outside, Unknown, Outside give Unknown, and because updateState fires
        // didExitPlace on any move away from Inside, that still sends the exit event.
        int unknowns = 0;
        for (Zone zone : _zones) {
            if (zone.getCurrentState() == MOCARegionState.Inside) {
                return;
            } else if (zone.getCurrentState() == MOCARegionState.Unknown) {
                unknowns++;
            }
        }
        if (unknowns > 0) {
            updateState(MOCARegionState.Unknown);
        } else {
            updateState(MOCARegionState.Outside);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Only _id is compared, so places with the same id from different data sets are equal.
        Place other = (Place) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    /**
     * Get place description
     * @return
     */
    public String getDescription() {
        return _description;
    }

    @Override
    public MOCAGeoFence getGeoFence() {
        return _geoFence;
    }
    /**
     * Get identifier of a place
     * @return
     */
    @Override
    public String getId() {
        return _id;
    }
    @Override
    public String getName() {
        return _name;
    }

    /**
     * Number of beacons in all zones for current place
     * @return
     */
    public int getNumberOfBeacons() {
        // Sums the size of each zone's beacon list; a beacon is counted once per zone list it
        // appears in.
        int cnt = 0;
        for (Zone zone : _zones) {
            cnt += zone.getBeacons().size();
        }
        return cnt;
    }    
    
    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    /**
     * Get list of zones in this place.
     * @return
     */
    @Override
    public List<MOCAZone> getZones() {
        // A new list is built on each call, so changing it leaves the place's zones untouched; the
        // Zone objects themselves are shared.
        List<MOCAZone> result = new ArrayList<MOCAZone>(_zones.size());
        for (Zone z : _zones) {
            result.add(z);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public Iterator<Zone> iterator() {
        // Unlike getZones, this iterates the internal list directly, so remove() on the iterator
        // changes the place's zones.
        return _zones.iterator();
    }

    public void setCurrentState(MOCARegionState currentState) {
        this._currentState = currentState;
    }

    private void setDescription(String description) {
        this._description = description;
    }

    /**
     * @param geoFence the _geoFence to set
     */
    public void setGeoFence(GeoFence geoFence) {
        this._geoFence = geoFence;
    }

    private void setId(String id) {
        this._id = id;
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    private void setName(String name) {
        this._name = name;
    }

    public void setPreviousState(MOCARegionState previousState) {
        this._previousState = previousState;
    }
    
    private void setZones(List<Zone> zones) {
        this._zones = zones;
    }

    /**
     * _previousState is shifted on every call, even when the state does not change. The listener
     * is called only when newState differs from the current state. The exit check reads
     * the state as it was before this call.
     */
    void updateState(MOCARegionState newState) {
        _previousState = _currentState;
        if (newState != _currentState) {
            _currentState = newState;
            if (_listener != null) {
                // Example: Unknown to Inside fires didEnterPlace, Inside to Outside fires
                // didExitPlace, and Unknown to Outside fires nothing, since the place was never
                // Inside.
                if (newState == MOCARegionState.Inside) {
                    _listener.didEnterPlace(this);
                } else if (_previousState == MOCARegionState.Inside && newState != MOCARegionState.Inside) {
                    _listener.didExitPlace(this);
                }
            }
        }
    }
    
    /**
     * Print Place to PrintStream
     * @param ps
     */
    public void print(PrintStream ps) {
        print(ps, 0);
    }
    
    /**
     * Print Place to PrintStream
     * @param ps
     * @param indent
     */
    public void print(PrintStream ps, int indent) {
        ps.print("Place " + _id);
    }

    @Override
    public String toString() {
        // Shows the name, whereas print shows the id.
        return "MOCAPlace {" + getName() + "}";
    }

}
