/*
 * Parses one versioned proximity data set from JSON into places (with their zones), beacons,
 * segments, campaigns and experiences. Each parsed object is registered in a shared Resolver as it
 * is loaded. Beacons, campaigns and experiences are parsed with that resolver, which by then holds
 * everything loaded before them. The raw JSON and its digest are kept for caching and comparison.
 * setListener pushes one listener down to places, zones, beacons and experience triggers, and the
 * query methods filter the loaded lists.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.CustomTrigger;
import com.dortaro.moca.utils.MLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and stores proximity data. Proximity data includes beacons and locations.
 */
public class ProximityData {

    private List<Beacon> _beacons;
    private List<Place> _places;
    private List<Campaign> _campaigns;
    private List<Segment> _segments;
    private List<Experience> _experiences;
    private String _version;
    private Long _createdAt;
    private ProximityEventListener _listener;
    private Resolver _resolver;
    /**
     * Digest read from the JSON; ProximityClient sends it to the cloud as the last known set, and
     * equals compares it first.
     */
    private String _digest;
    /**
     * Raw JSON text of the loaded set, null for an empty instance; it is what gets written to the
     * cache.
     */
    private String _json;
    
    /**
     * Construct proximity data from JSON object
     * @param json
     * @throws JSONException
     */
    public ProximityData(JSONObject json) throws JSONException {
        // A missing required field, a failing place or beacon, or an unsupported version throws
        // out of the constructor.
        loadFromJson(json);
    }

    /**
     * Construct empty proximity data
     */
    public ProximityData() {
        // Empty instance: empty lists and a fresh resolver, with digest, JSON, version and
        // createdAt all null.
        _digest = null;
        _json = null;
        _resolver = new Resolver();
        _places = new LinkedList<Place>();
        _beacons = new LinkedList<Beacon>();
        _segments = new LinkedList<Segment>();
        _campaigns = new LinkedList<Campaign>();
        _experiences = new LinkedList<Experience>();
    }
    
    /**
     * Get current event listener
     * @return
     */
    public ProximityEventListener getListener() {
        return _listener;
    }

    /**
     * Return proximity data as JSON string
     * @return
     */
    public String toJSONString() {
        return _json;
    }
    
    /**
     * Get proximity data digest
     * @return
     */
    public String getDigest() {
        return _digest;
    }
    
    /**
     * Set event listener
     * @param listener
     */
    public void setListener(ProximityEventListener listener) {
        // Only the places, zones, beacons and custom triggers held now receive the listener. A
        // newly loaded data set needs this call again.
        this._listener = listener;
        //pass listener to beacons and locations
        if (_places != null) {
            for (Place place : _places) {
                place.setListener(listener);
                for (Zone zone : place) {
                    zone.setListener(listener);
                }
            }
        }
        if (_beacons != null) {
            for (Beacon beacon : _beacons) {
                beacon.setListener(listener);
            }
        }
        if (_experiences != null) {
            for (Experience e : _experiences) {
                CustomTrigger.setListener(e.getTrigger(), listener);
            }
        }
    }

    /**
     * Proximity data version
     * @return
     */
    public String getVersion() {
        return _version;
    }

    /**
     * Timestamp when proximity data was created in the cloud.
     * @return
     */
    public Long getCreatedAt() {
        return _createdAt;
    }
    
    /**
     * Get beacons.
     * @return
     */
    public List<Beacon> getBeacons() {
        return _beacons;
    }

    /**
     * Get places.
     * @return
     */
    public List<Place> getPlaces() {
        return _places;
    }
    
    /**
     * Get campaigns
     * @return
     */
    public List<Campaign> getCampaigns() {
        return _campaigns;
    }
    
    /**
     * Get experiences
     * @return
     */
    public List<Experience> getExperiences() {
        return _experiences;
    }

    /**
     * Get resolver
     * @return
     */
    public Resolver getResolver() {
        return _resolver;
    }

    /**
     * Find beacon by uuid.
     * @param uuid
     * @return a beacon with proximity uuid equal to given uuid
     */
    public List<Beacon> findBeaconsWithUuid(UUID uuid) {
        // Beacons are matched by proximity UUID alone, so several beacons can come back; the list
        // is empty when none match.
        List<Beacon> result = new ArrayList<Beacon>(_beacons.size());
        for (Beacon b : _beacons) {
            if (b.getProximityUUID().equals(uuid)) {
                result.add(b);
            }
        }
        return result;
    }

    /**
     * Get places with geofences.
     * @return
     */
    public List<Place> getPlacesWithGeofence() {
        // Places whose geoFence JSON was absent or of an unsupported type are left out.
        List<Place> result = new ArrayList<Place>(_places.size());
        for (Place p : _places) {
            if (p.getGeoFence() != null) {
                result.add(p);
            }
        }
        return result;
    }
    
    /**
     * Get geofences.
     * @return
     */
    public List<MOCAGeoFence> getGeofences() {
        // Uses the same filter and order as getPlacesWithGeofence, so the two lists line up index
        // by index.
        List<MOCAGeoFence> result = new ArrayList<MOCAGeoFence>(_places.size());
        for (Place p : _places) {
            if (p.getGeoFence() != null) {
                MOCAGeoFence mgf = p.getGeoFence();
                result.add(mgf);
            }
        }
        return result;
    }

    private void loadFromJson(JSONObject json) throws JSONException {
        //save json
        _json = json.toString();
        _resolver = new Resolver();

        //check data version and parse accordingly
        _version = json.getString("version");
        // Only "1.0" is accepted, in any letter case; anything else, e.g. "1.1", throws
        // JSONException.
        if (!"1.0".equalsIgnoreCase(_version)) {
            throw new JSONException("Unsupported proximity data version: " + _version);
        }
        _digest = json.getString("digest");
        // getLong throws if createdAt is missing or not numeric.
        _createdAt = json.getLong("createdAt");
        
        // Each loader adds its objects to the resolver, so this order decides what is already
        // resolvable when beacons, campaigns and experiences are parsed.
        _places = loadPlacesArray(json);
        _beacons = loadBeaconsArray(json);
        _segments = loadSegmentsArray(json);
        _campaigns = loadCampaignsArray(json);
        _experiences = loadExperiencesArray(json);
    }

    private List<Experience> loadExperiencesArray(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("experiences");
        if (arr == null) {
            throw new JSONException("Invalid data. Missing experiences array");
        }
        List<Experience> result = new LinkedList<Experience>();
        for (int i=0; i<arr.length(); i++) {
            // A missing experiences array fails the whole load, but each bad entry is only skipped
            // by loadExperienceOrSkip.
            loadExperienceOrSkip(arr.getJSONObject(i), result);
        }
        return result;
    }

    private void loadExperienceOrSkip(JSONObject json, List<Experience> result) throws JSONException {
        // Any Exception is caught, so a malformed experience is logged and dropped. It reaches the
        // resolver only after parsing succeeds, so later entries cannot resolve a failed one.
        try {
            Experience e = Experience.fromJson(json, _resolver);
            result.add(e);
            _resolver.add(e);
        } catch (Exception e) {
            MLog.e("load experience failed", e);
        }
    }

    private List<Campaign> loadCampaignsArray(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("campaigns");
        if (arr == null) {
            throw new JSONException("Invalid data. Missing campaigns array");
        }
        List<Campaign> result = new LinkedList<Campaign>();
        for (int i=0; i<arr.length(); i++) {
            //a campaign that fails to parse is skipped and loading continues
            try {
                Campaign c = Campaign.fromJson(arr.getJSONObject(i), _resolver);
                result.add(c);
                // A campaign is added to the resolver only on success, before any experience is
                // loaded.
                _resolver.add(c);
            } catch (Exception e) {
                MLog.e("Parse campaign failed. Will ignore campaign and continue.", e);
            }
        }
        return result;
    }

    private List<Place> loadPlacesArray(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("places");
        if (arr == null) {
            throw new JSONException("Invalid data. Missing places array");
        }
        List<Place> result = new LinkedList<Place>();
        for (int i=0; i<arr.length(); i++) {
            // Unlike campaigns, a place that fails to parse aborts the entire load.
            Place place = Place.fromJson(arr.getJSONObject(i));
            result.add(place);
            _resolver.add(place);
        }
        return result;
    }

    private List<Segment> loadSegmentsArray(JSONObject json) throws JSONException {
        List<Segment> result = new LinkedList<Segment>();
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives an empty list.
        if (json.isNull("segments")) {
            //segments array can be null, return empty array
            return result;            
        }
        JSONArray arr = json.getJSONArray("segments");
        for (int i=0; i<arr.length(); i++) {
            try {
                Segment seg = Segment.fromJson(arr.getJSONObject(i));
                result.add(seg);
                _resolver.add(seg);
            } catch (Exception e) {
                MLog.e("Segment parsing error. This segment will not be used. Continue.", e.getMessage());
            }
        }
        return result;
    }

    private List<Beacon> loadBeaconsArray(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("beacons");
        if (arr == null) {
            throw new JSONException("Invalid data. Missing beacons array");
        }
        List<Beacon> result = new LinkedList<Beacon>();
        for (int i=0; i<arr.length(); i++) {
            // Each beacon is parsed while the resolver holds all places, and one bad beacon aborts
            // the load.
            Beacon beacon = Beacon.fromJson(arr.getJSONObject(i), _resolver);
            result.add(beacon);
            _resolver.add(beacon);
        }
        return result;
    }

    /**
     * Print proximity data to nominated output stream.
     * @param ps
     */
    public void print(PrintStream ps) {
        print(ps, 0);
    }
    
    /**
     * Print proximity data to nominated output stream with given indentation.
     * @param ps
     */
    public void print(PrintStream ps, int indent) {
        ps.println("ProximityData, v" + _version + ", createdAt " + _createdAt);

        //beacons
        for (int i=0; i<indent; i++) ps.print(" ");
        ps.println("Beacons");
        for (Beacon b : _beacons) {
            b.print(ps, indent+4);
        }

        //places
        ps.println("Places");
        for (Place p : _places) {
            p.print(ps, indent+4);
        }
        
        ps.println("Segments");
        for (Segment seg : _segments) {
            seg.print(ps, indent+4);
        }

        ps.println("Experiences");
        for (Experience e : _experiences) {
            e.print(ps, indent+4);
        }

        ps.println();
    }

    /**
     * Find action by id.
     * @param actionId
     * @return
     */
    public Action findActionById(String actionId) {
        for (Experience e : _experiences) {
            // The given id is compared with experience ids, and the matching experience's action
            // is returned; null if none match.
            if (e.getId().equals(actionId)) {
                return e.getAction();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProximityData that = (ProximityData) o;

        //equal digests mean equal data, otherwise compare the raw JSON
        if (_digest != null && that._digest != null && _digest.equals(that.getDigest())) return true;
        // When either digest is null or they differ, equality falls back to the JSON text, so two
        // empty instances, both with null JSON, are equal.
        if (_json != null ? !_json.equals(that._json) : that._json != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = _digest != null ? _digest.hashCode() : 0;
        result = 31 * result + (_json != null ? _json.hashCode() : 0);
        return result;
    }

}
