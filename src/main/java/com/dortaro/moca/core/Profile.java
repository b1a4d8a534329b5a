/*
 * Keeps one installation's profile: automatic device and app properties, custom properties, tags,
 * beacon and place visit histories, and the last known location, each stored in its own
 * StorageManager container. getOrCreateInstanceProfile first tries to rebuild a profile from
 * storage. If that finds nothing or fails, it builds a new one. Either way, updateProperties then
 * refreshes the device and app facts and writes the auto container back. The public mutators
 * change the in-memory state and queue asynchronous writes of just the affected entry. serialize
 * gathers everything into one PropertyContainer, with the other parts nested under their own
 * dimensions.
 */
package com.dortaro.moca.core;

import android.location.Location;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.history.BeaconHistory;
import com.dortaro.moca.history.BeaconHistoryCollection;
import com.dortaro.moca.history.PlaceHistory;
import com.dortaro.moca.history.PlaceHistoryCollection;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.history.TagCollection;
import com.dortaro.moca.utils.AdSupport;
import com.dortaro.moca.utils.GeoHashUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Profile {

    /**
     * These container names are passed to StorageManager. The auto properties, the custom
     * properties and the two history collections each live under their own name, while tags use
     * Dimension.TAGS.name() instead of a field here.
     */
    private final String _autoContainer = "profile";
    private final String _customContainer = "custom-profile";
    private final String _hBeaconsContainer = "hbeacons";
    private final String _hPlacesContainer = "hplaces";

    private PropertyContainer _props;
    private PropertyContainer _customProps;
    private TagCollection _tags;
    private BeaconHistoryCollection _hBeacons;
    private PlaceHistoryCollection _hPlaces;
    private StorageManager _storage;
    /**
     * Null until loadLastLocation finds a stored time, latitude and longitude, or until
     * setLastLocation is called.
     */
    private Location _lastLocation;

    /* CONSTRUCTORS */

    private Profile(final StorageManager storage) {
        // Every part starts empty, so createNew begins with a blank profile, and loadProfile
        // replaces each part from storage afterwards.
        _storage = storage;
        _props = new PropertyContainer();
        _customProps = new PropertyContainer();
        _tags = new TagCollection();
        _hBeacons = BeaconHistoryCollection.newCollection();
        _hPlaces = PlaceHistoryCollection.newCollection();
        _lastLocation = null;
    }

    /**
     * A stored profile is preferred. A null from loadProfile, whether nothing was stored or
     * loading threw, falls through to a brand-new profile for instanceId.
     */
    protected static Profile getOrCreateInstanceProfile(String instanceId, StorageManager storage) {
        Profile p = loadProfile(instanceId, storage);
        if (p == null) {
            p = Profile.createNew(instanceId, storage);
        }
        return p;
    }

    private static Profile createNew(String instanceId, StorageManager storage) {
        Profile profile = new Profile(storage);
        // Identity and counters must be set before updateProperties, because updateProperties ends
        // by persisting the whole auto container, so they are written in that same call.
        profile.initAutoProperties(instanceId);
        profile.updateProperties();

        return profile;
    }

    private static Profile loadProfile(String instanceId, StorageManager storage) {
        try {
            Profile profile = new Profile(storage);
            // loadProperties must run first: it decides whether a profile exists, and
            // loadLastLocation later reads the geo dimensions from the _props it installs.
            boolean profileFound = profile.loadProperties();
            if (!profileFound) {
                return null;
            }
            profile.loadCustomProperties();
            profile.loadTags();
            profile.loadBeaconHistory();
            profile.loadPlaceHistory();
            profile.loadLastLocation();
            // Refreshing after a load overwrites the stored device and app facts with current
            // values and writes the full auto container back.
            profile.updateProperties();
            return profile;
        } catch (Exception e) {
            MLog.e("Load profile failed. Recovering...", e);
            return null;
        }
    }

    /* INTERNAL CALLS */

    private void initAutoProperties(String instanceId) {
        // Counters start at zero, and the last-event times and the user id start as null. BIRTHDAY
        // takes the creation time in epoch milliseconds, which getBirthDay later reads back as a
        // Date.
        _props.setProperty(Dimension.TYPE, "instance");
        _props.setProperty(Dimension.ENTITY_ID, instanceId);
        _props.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        _props.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
        _props.setProperty(Dimension.SESSION, 0L);
        _props.setProperty(Dimension.SESSION_LENGTH, 0L);
        _props.setProperty(Dimension.SUM_SESSION_LENGTHS, 0L);
        _props.setProperty(Dimension.PUSH_OPENED, 0L);
        _props.setProperty(Dimension.LAST_PUSH_T, null);
        _props.setProperty(Dimension.LAST_ACTION_T, null);
        _props.setProperty(Dimension.LAST_SESSION_T, null);
        _props.setProperty(Dimension.USER_ID, null);
    }

    /**
     * Sets values that can differ between runs, such as app version, carrier or connectivity. It
     * is called on both creation and load, so each start records the current state; session
     * counters and BIRTHDAY are left untouched.
     */
    private void updateProperties() {
        long now = System.currentTimeMillis();

        _props.setProperty(Dimension.TIMESTAMP, now);
        _props.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());
        _props.setProperty(Dimension.MOCA_VERSION, MOCA.getVersion());
        _props.setProperty(Dimension.APP_NAME, SystemInfo.getAppName());
        _props.setProperty(Dimension.APP_VERSION, SystemInfo.getAppVersion());
        _props.setProperty(Dimension.APP_BUNDLE_ID, SystemInfo.getAppBundleId());
        _props.setProperty(Dimension.APP_VENDOR_ID, SystemInfo.getAppVendorId());
        _props.setProperty(Dimension.PUSH_PROVIDER, SystemInfo.getPushProvider());
        _props.setProperty(Dimension.DEVICE_TYPE, SystemInfo.getDeviceType());
        _props.setProperty(Dimension.DEVICE_MODEL, SystemInfo.getDeviceModel());
        _props.setProperty(Dimension.DEVICE_NAME, SystemInfo.getDeviceName());
        _props.setProperty(Dimension.OS, SystemInfo.getSystemName());
        _props.setProperty(Dimension.OS_VERSION, SystemInfo.getSystemVersion());
        _props.setProperty(Dimension.COUNTRY, SystemInfo.getCountry());
        _props.setProperty(Dimension.LANG, SystemInfo.getLanguage());
        _props.setProperty(Dimension.LOCAL_TIME_ZONE, SystemInfo.getLocalTimeZoneAbbreviation());

        _props.setProperty(Dimension.CARRIER, SystemInfo.getCarrierName());
        _props.setProperty(Dimension.CARRIER_COUNTRY, SystemInfo.getCarrierCountry());
        _props.setProperty(Dimension.NEWTORK_NAME, SystemInfo.getCurrentNetworkName());
        _props.setProperty(Dimension.NETWORK_COUNTRY, SystemInfo.getCurrentNetworkCountry());
        _props.setProperty(Dimension.WIFI_NAME, SystemInfo.getCurrentWifiName());
        _props.setProperty(Dimension.CONNECTIVITY, SystemInfo.getCurrentConnectivity());

        _props.setProperty(Dimension.LOCATION_STATUS, SystemInfo.getLocationStatus());
        _props.setProperty(Dimension.PUSH_STATUS, SystemInfo.getPushStatus());

        // One bulk asynchronous write of the whole container, unlike setProperty, which writes a
        // single dimension.
        persistAutoProperties();
    }

    private boolean loadProperties() throws IOException {
        PropertyContainer pc = _storage.loadProperties(_autoContainer);
        // An empty container, or one without ENTITY_ID, counts as no profile, so a partial store
        // leads to a fresh profile instead of one with no id.
        if (pc.size() > 0 && pc.containsProperty(Dimension.ENTITY_ID)) {
            _props = pc;
            return true;
        }
        return false;
    }

    private void loadCustomProperties() throws IOException {
        // Replaced wholesale with whatever storage returns; unlike loadProperties, there is no
        // presence check.
        _customProps = _storage.loadProperties(_customContainer);
    }

    private void loadTags() throws IOException {
        TagCollection tc = new TagCollection();
        // Tags are stored as one object per tag name under Dimension.TAGS.name(), the same
        // collection addTag upserts into. A null map leaves an empty TagCollection.
        Map<String, PropertyContainer> data = _storage.loadCollection(Dimension.TAGS.name());
        if (data != null) {
            for (PropertyContainer pc : data.values()) {
                Tag tag = new Tag(pc);
                tc.addTag(tag);
            }
        }
        _tags = tc;
    }

    private void loadBeaconHistory() throws IOException {
        BeaconHistoryCollection bh = new BeaconHistoryCollection();
        // The keys of the stored map are not used here; each history is rebuilt from its
        // PropertyContainer alone.
        Map<String, PropertyContainer> data = _storage.loadCollection(_hBeaconsContainer);
        if (data != null) {
            for (PropertyContainer pc : data.values()) {
                BeaconHistory history = new BeaconHistory(pc);
                bh.add(history);
            }
        }
        _hBeacons = bh;
    }

    private void loadPlaceHistory() throws IOException {
        PlaceHistoryCollection collection = new PlaceHistoryCollection();
        Map<String, PropertyContainer> data = _storage.loadCollection(_hPlacesContainer);
        if (data != null) {
            for (PropertyContainer pc : data.values()) {
                PlaceHistory history = new PlaceHistory(pc);
                collection.add(history);
            }
        }
        _hPlaces = collection;
    }

    /* API */

    public Map<Dimension, Object> getPropertiesForKeys(Dimension ... dim) {
        // Only dimensions whose key is present go into the result, so a missing one is absent
        // rather than mapped to null. A key set to null, such as USER_ID after initAutoProperties,
        // is present and is still included.
        Map<Dimension, Object> result = new HashMap<Dimension, Object>();
        for (Dimension d : dim) {
            String dimName = d.getName();
            if (_props.containsProperty(dimName)) {
                Object value = _props.getProperty(dimName);
                result.put(d, value);
            }
        }
        return result;
    }

    public long getLongProperty(Dimension dim) {
        // Returns 0 when the dimension is missing or holds something other than a Long or an
        // Integer.
        return _props.getLongProperty(dim, 0);
    }

    public void setProperty(Dimension dim, Object value) {
        setProperty(dim, value, true);
    }

    /**
     * With persist false, only the in-memory container changes. With persist true, a write of just
     * this one dimension to the auto container is also queued.
     */
    public void setProperty(Dimension dim, Object value, boolean persist) {
        _props.setProperty(dim, value);
        if (persist) {
            _storage.setPropertyAsync(_autoContainer, dim, value);
        }
    }

    public long getSessionNumber() {
        return _props.getLongProperty(Dimension.SESSION, 0);
    }

    public Date getBirthDay() {
        // BIRTHDAY, stored as a Long by initAutoProperties, is read as epoch milliseconds; a
        // missing value or another type gives null.
        return _props.getDateProperty(Dimension.BIRTHDAY, null);
    }

    public Set<MOCATag> getTags() {
        return _tags.asSet();
    }

    public String[] getTagNames() { return _tags.getTagNames(); }

    public boolean addTag(String tagName) {
        // A null or empty name is rejected with an exception, not with a false return.
        if (tagName == null || tagName.length() == 0) {
            throw new IllegalArgumentException("Invalid tag name");
        }

        Tag tag = _tags.add(tagName);
        // Each call bumps the tag through inc() and then rewrites the whole serialized tag under
        // its name. The return value is whatever the storage call reports.
        tag.inc();

        return _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
    }

    public boolean addTag(String tagName, String value) {
        if (tagName == null || tagName.length() == 0) {
            throw new IllegalArgumentException("Invalid tag name");
        }
        if (value == null) {
            throw new IllegalArgumentException("Invalid tag update expression");
        }

        Tag tag = _tags.add(tagName);
        // value is an update expression handled by Tag.updateValue. When it is rejected, a warning
        // is logged, nothing is written to storage and false is returned.
        boolean result = tag.updateValue(value);
        if (!result) {
            MLog.w("Invalid tag operation: '" + value + "'");
            return false;
        }

        return _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
    }

    public boolean containsTag(String tagName) {
        return _tags.containsTag(tagName);
    }

    public Double getTagValue(String tagName) {
        return _tags.getTagValue(tagName);
    }

    public void loadLastLocation() {
        // Cleared first, so a missing time, latitude or longitude leaves no location at all.
        // Altitude, accuracy and speed are optional extras.
        _lastLocation = null;
        Long lastT = _props.getLongProperty(Dimension.GEO_T);
        if (lastT == null) {
            return;
        }

        Double lati = _props.getDoubleProperty(Dimension.GEO_LATITUDE);
        if (lati == null) {
            return;
        }

        Double longi = _props.getDoubleProperty(Dimension.GEO_LONGITUDE);
        if (longi == null) {
            return;
        }

        // The rebuilt Location carries no provider and no time, only the coordinates plus
        // whichever optional values were stored. GEO_T only decides whether anything is restored.
        String provider = null;
        Location loc = new Location(provider);
        loc.setLatitude(lati);
        loc.setLongitude(longi);
        Double alti = _props.getDoubleProperty(Dimension.GEO_ALTITUDE);
        if (alti != null) {
            loc.setAltitude(alti);
        }

        Double accuracy = _props.getDoubleProperty(Dimension.GEO_ACCURACY);
        if (accuracy != null) {
            // setLastLocation writes accuracy and speed as floats. getDoubleProperty accepts any
            // Number, so they come back as Double and are narrowed again here.
            loc.setAccuracy(accuracy.floatValue());
        }

        Double speed = _props.getDoubleProperty(Dimension.GEO_SPEED);
        if (speed != null) {
            loc.setSpeed(speed.floatValue());
        }

        _lastLocation = loc;
    }

    public Location getLastLocation() {
        return _lastLocation;
    }

    public void setLastLocation(Location loc) {
        // The assert runs only when assertions are enabled; otherwise a null loc fails at
        // loc.getTime().
        assert loc != null;

        _lastLocation = loc;

        // Each setProperty call below queues its own asynchronous write to the auto container.
        // These are the dimensions loadLastLocation reads back on the next load.
        boolean fPersist = true;
        setProperty(Dimension.GEO_T, loc.getTime(), fPersist);
        setProperty(Dimension.GEO_LATITUDE, loc.getLatitude(), fPersist);
        setProperty(Dimension.GEO_LONGITUDE, loc.getLongitude(), fPersist);
        setProperty(Dimension.GEO_ALTITUDE, loc.getAltitude(), fPersist);
        setProperty(Dimension.GEO_SPEED, loc.getSpeed(), fPersist);
        // The geohash is derived from the same location and stored next to the raw coordinates;
        // loadLastLocation does not read it.
        String hash = GeoHashUtils.encode(loc);
        setProperty(Dimension.GEO_HASH, hash, fPersist);
        setProperty(Dimension.GEO_ACCURACY, loc.getAccuracy(), fPersist);

        // LOCATION_STATUS here comes from getLocationStatusEnabled, whereas updateProperties uses
        // getLocationStatus.
        setProperty(Dimension.LOCATION_STATUS, SystemInfo.getLocationStatusEnabled(), fPersist);
    }

    public void setCustomProperty(String key, Object value) {
        // A key that is blank after trimming, like "  ", is rejected. The value goes to the custom
        // container, never the auto one.
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("Custom property key must not be null or empty");
        }
        _customProps.setProperty(key, value);
        _storage.setPropertyAsync(_customContainer, key, value);
    }

    public Object getCustomProperty(String key) {
        return _customProps.getProperty(key);
    }

    public Set<String> customPropertySet() {
        // Returns the container's live key set, so later custom-property writes show up in it.
        return _customProps.propertySet();
    }

    public boolean containsCustomProperty(String key) {
        return _customProps.containsProperty(key);
    }

    public Object getProperty(String key) {
        return _props.getProperty(key);
    }

    public Set<String> propertySet() {
        return _props.propertySet();
    }

    public boolean containsProperty(String key) {
        return _props.containsProperty(key);
    }

    /* DEBUG  */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Profile {\n");
        sb.append("/* ---- auto ---- */\n");
        sb.append(_props.toString());
        sb.append("/* ---- custom ---- */\n");
        sb.append(_customProps.toString());
        sb.append("/* ---- tags ---- */\n");
        sb.append(_tags.toString());
        // Tags are printed in full, while the histories are shown only by their size.
        sb.append("/* ---- beacon history: " + _hBeacons.size() + " ---- */\n");
        sb.append("/* ---- place history: " + _hPlaces.size() + " ---- */\n");
        sb.append("\n}\n");
        return sb.toString();
    }

    /* HELPERS */

    private void persistAutoProperties() {
        _storage.setPropertiesAsync(_autoContainer, _props);
    }

    public PropertyContainer serialize() {
        // Ad info is refreshed before copying, so the output carries the current AD_ID and
        // tracking flag when they are available.
        updateDynamicProperties();

        PropertyContainer result = new PropertyContainer();
        // Top-level entries are copied into a new map, so adding CUSTOM, TAGS, BEACONS and PLACES
        // here does not add those keys to _props. Each is set after putAll and so replaces any
        // auto property with the same name.
        result.putAll(_props);
        result.setProperty(Dimension.CUSTOM, _customProps.asValueMap());
        result.setProperty(Dimension.TAGS, _tags.asValueMap());
        result.setProperty(Dimension.BEACONS, _hBeacons.asValueMap());
        result.setProperty(Dimension.PLACES, _hPlaces.asValueMap());
        return result;
    }

    private void updateDynamicProperties() {
        // When getAdInfo returns null, the previous AD_ID and tracking values in _props are kept.
        // These values change only in memory; nothing is persisted here.
        AdvertisingIdClient.Info info = AdSupport.getAdInfo(MOCA.getApplication());
        if (info != null) {
            _props.setProperty(Dimension.AD_ID, info.getId());
            // tracking is enabled when the user has not limited it
            _props.setProperty(Dimension.AD_TRACKING_ENABLED, !info.isLimitAdTrackingEnabled());
        }
    }

    /* HISTORY */

    public void didEnterBeacon(String beaconId) {
        BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.enterRange();
        // Range entries and exits are written only when the history says so, while the sighting
        // and action events below are written every time.
        if (h.shouldSave()) {
            _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
        }
    }

    public void didExitBeacon(String beaconId) {
        BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.exitRange();
        if (h.shouldSave()) {
            _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
        }
    }

    public void didBeginSighting(String beaconId) {
        BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.beginSighting();
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    public void didEndSighting(String beaconId, double dwellTimeSec) {
        BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        // The cast truncates toward zero, so a dwell of 12.9 seconds is recorded as 12.
        h.endSighting((long) dwellTimeSec);
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    public void didFiredAction(String beaconId) {
        BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.actionFired();
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
        // The last action time goes into _props without a storage write, so it appears in
        // serialize output from this instance.
        _props.setProperty(Dimension.LAST_ACTION_T, System.currentTimeMillis());
    }

    public void didEnterPlace(String placeId) {
        // Unlike beacon range changes, every place entry and exit is written.
        PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
        h.enterRange();
        _storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
    }

    public void didExitPlace(String placeId) {
        PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
        h.exitRange();
        _storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
    }

    public void didEnterZone(String zoneId) {
        // nothing yet
    }

    public void didExitZone(String zoneId) {
        // nothing yet
    }
}
