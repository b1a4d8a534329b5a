/*
 * A zone groups beacons within a place and derives an Inside, Outside or Unknown state from their
 * proximities. fromJson builds it from JSON, and addBeacon links each beacon back to the zone.
 * didEnterBeacon and didExitBeacon recompute the state. updateState notifies the owning place and
 * then the listener when the zone moves into Inside or out of it. Equality and hashing use only
 * the id.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Zone implements MOCAZone {

    private static final String MOCA_ZONE_ID_KEY = "zoneId";
    private static final String MOCA_ZONE_ENABLED_KEY = "enabled";
    private static final String MOCA_ZONE_FLOOR_NUMBER = "floorNumber";
    private static final String MOCA_ZONE_CATEGORY_KEY = "category";
    private static final String MOCA_ZONE_CONFIG_KEY = "config";
    private static final String MOCA_ZONE_NAME_KEY = "name";

    private static final String MOCA_ZONE_CREATED_AT = "createdAt";

    private String _id;
    private String _name;
    private String _category;
    /**
     * Stays 0 when the JSON has no floorNumber.
     */
    private int _floorNumber = 0;

    private List<MOCABeacon> _beacons = new LinkedList<MOCABeacon>();

    private MOCARegionState _previousState;
    private MOCARegionState _currentState;
    /**
     * Events are sent only while a listener is set. Without one, the state still changes but
     * neither the place nor anyone else is notified.
     */
    private ProximityEventListener _listener;
    private Place _place;


    public Zone() {
        this._beacons = new LinkedList<MOCABeacon>();
        this._previousState = MOCARegionState.Unknown;
        this._currentState = MOCARegionState.Unknown;
    }

    /**
     * The id must be non-blank and the config object must exist, but the name is not checked for
     * blank. Beacons are not added here.
     */
    public static Zone fromJson(JSONObject json, Place p) throws JSONException {

        Zone z = new Zone();
        String id = json.getString(MOCA_ZONE_ID_KEY);

        if (id == null || id.trim().length() == 0) {
            throw new JSONException("invalid zone id");
        }

        z.setId(id);

        JSONObject cfgObj = json.getJSONObject(MOCA_ZONE_CONFIG_KEY);

        if (cfgObj == null) {
            throw new JSONException("invalid zone config");
        }

        String name = cfgObj.getString(MOCA_ZONE_NAME_KEY);
        z.setName(name);
        z.setPlace(p);
        // Floor number and category come from the top-level object, not from config. A missing
        // category gives null.
        z.setFloorNumber(json.optInt(MOCA_ZONE_FLOOR_NUMBER, 0));
        // set category
        z.setCategory(json.optString(MOCA_ZONE_CATEGORY_KEY, null));

        return z;
    }

    /**
     * Returns false for null. A beacon whose zone already equals this one (by id) returns true
     * without being added again, which prevents duplicates in the list.
     */
    public boolean addBeacon(Beacon beacon) {
        if (beacon == null) {
            return false;
        }

        if (this.equals(beacon.getZone())) {
            return true;
        }

        beacon.setZone(this);
        _beacons.add(beacon);
        return true;
    }

    /**
     * Moves to Inside only if some beacon is Near or Immediate. Otherwise the state is left
     * unchanged, so a Far beacon alone does nothing.
     */
    protected void didEnterBeacon() {
        // check if any beacon is in range
        for (MOCABeacon b : _beacons) {
            if (b.getProximity() == MOCAProximity.Near || b.getProximity() == MOCAProximity.Immediate) {
                updateState(MOCARegionState.Inside);
                return;
            }
        }
    }

    /**
     * Stays Inside if any beacon is still Near or Immediate. Otherwise any beacon with Unknown
     * proximity gives Unknown, and none gives Outside. For example, Far plus Unknown gives
     * Unknown, Far plus Far gives Outside, and an empty list gives Outside.
     */
    protected void didExitBeacon() {
        // check if any beacon is in range
        int unknowns = 0;

        for (MOCABeacon beacon : _beacons) {
            if (beacon.getProximity() == MOCAProximity.Near || beacon.getProximity() == MOCAProximity.Immediate) {
                updateState(MOCARegionState.Inside);
                return;
            } else if (beacon.getProximity() == MOCAProximity.Unknown) {
                unknowns++;
            }
        }

        if (unknowns > 0) {
            updateState(MOCARegionState.Unknown);
        } else {
            updateState(MOCARegionState.Outside);
        }
    }

    /**
     * Compares ids only, so two separately loaded zones with the same id are equal; addBeacon
     * relies on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Zone other = (Zone) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

    /**
     * Returns the live list, not a copy.
     */
    @Override
    public List<MOCABeacon> getBeacons() {
        return _beacons;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    @Override
    public int getFloorNumber() {
        return _floorNumber;
    }

    @Override
    public String getId() {
        return _id;
    }

    public ProximityEventListener getListener() {
        return _listener;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public MOCAPlace getPlace() {
        return _place;
    }

    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    /**
     * Replaces the list reference; later addBeacon calls append to the caller's list.
     */
    public void setBeacons(List<MOCABeacon> beacons) {
        this._beacons = beacons;
    }


    public void setCategory(String category) {
        this._category = category;
    }

    public void setCurrentState(MOCARegionState currentState) {
        this._currentState = currentState;
    }

    public void setFloorNumber(int floorNumber) {
        this._floorNumber = floorNumber;
    }

    public void setId(String id) {
        this._id = id;
    }


    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setPlace(Place place) {
        _place = place;
    }

    public void setPreviousState(MOCARegionState previousState) {
        this._previousState = previousState;
    }

    /**
     * _previousState is overwritten on every call, even when the state is unchanged, so repeating
     * Inside leaves both fields Inside. Events fire only on a change. Moving to Inside notifies
     * the place, then the listener. Moving from Inside to Outside or Unknown sends exit events.
     * Moving from Unknown to Outside sends none.
     */
    private void updateState(MOCARegionState newState) {

        _previousState = _currentState;

        if (newState != _currentState) {
            _currentState = newState;
            // The place is notified only inside this check, so it hears nothing while no listener
            // is set.
            if (_listener != null) {

                if (newState == MOCARegionState.Inside) {
                    if (_place != null) {
                        _place.didEnterZone(this);
                    }

                    _listener.didEnterZone(this);
                } else if (_previousState == MOCARegionState.Inside && newState != MOCARegionState.Inside) {
                    if (_place != null) {
                        _place.didExitZone(this);
                    }
                    _listener.didExitZone(this);
                }
            }
        }
    }
}
