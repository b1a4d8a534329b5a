/*
 * Represents the application installation on this device. It is built around an id from
 * AppIdentity and holds a Profile loaded from storage plus the event tracker. Tags, location and
 * properties are forwarded to that profile. Session calls update counters in the profile and emit
 * tracker events, while login and logout switch the current user and record its id. Property reads
 * check standard properties before custom ones, and the typed getters convert the result or return
 * null.
 */
package com.dortaro.moca.core;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.AppIdentity;
import com.dortaro.moca.utils.MLog;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Class Instance represents one installation of customer's application on one device.
 */
public class Instance implements MOCAInstance {

    private final String _iid;
    private MOCA.LibContext _ctx;
    private User _user;
    private Profile _profile;
    private EventTracker _tracker;
    private StorageManager _storage;


    /**
     * Each call constructs a new Instance around the id that AppIdentity returns, so separate
     * calls do not share user state.
     */
    public static final Instance getOrCreateInstance(MOCA.LibContext context) {
        String iid = AppIdentity.getOrCreateInstanceID(context.getApplication());
        return new Instance(iid, context);
    }

    private Instance(String iid, MOCA.LibContext context) {

        if (iid == null) {
            throw new IllegalArgumentException("InstanceID must not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        _iid = iid;
        _ctx = context;
        _storage = context.getStorageManager();
        if (_storage == null) {
            throw new IllegalArgumentException("Storage service must not be null");
        }

        _tracker = context.getTracker();
        if (_tracker == null) {
            throw new IllegalArgumentException("Event tracker must not be null");
        }

        // The profile is loaded only after every null check has passed, so invalid arguments throw
        // before storage is touched.
        _profile = Profile.getOrCreateInstanceProfile(iid, context.getStorageManager());
    }

    @Override
    public String getId() {
        return _iid;
    }

    @Override
    public MOCAUser getUser() {
        // A held user that is not logged in is hidden and reported as null.
        return _user != null && _user.isLoggedIn() ? _user : null;
    }

    @Override
    public long getSessionNumber() {
        return _profile.getSessionNumber();
    }

    @Override
    public Date getBirthDay() {
        return _profile.getBirthDay();
    }

    @Override
    public MOCAUser login(String userId) {

        if (userId == null || userId.trim().length() == 0) {
            throw new IllegalArgumentException("UserId must not be null or empty");
        }

        // The previous user is logged out before being replaced, so this instance never leaves two
        // users logged in.
        if (_user != null) {
            _user.logout();
        }

        _user = User.getOrCreateUser(userId, _ctx);
        _user.login();

        // Stored with the default persist flag, so the id is also queued for storage.
        _profile.setProperty(Dimension.USER_ID, userId);
        return _user;
    }


    protected void logout() {
        // Drops the user reference and stores a null USER_ID, so afterwards getUser returns null
        // and every "user." symbol resolves to null.
        _user = null;
        _profile.setProperty(Dimension.USER_ID, null);
    }

    @Override
    public Set<MOCATag> getTags() {
        return _profile.getTags();
    }

    @Override
    public void addTag(String tagName) {
        _profile.addTag(tagName);
    }

    @Override
    public void addTag(String tagName, String value) {
        _profile.addTag(tagName, value);
    }

    @Override
    public boolean containsTag(String tagName) {
        return _profile.containsTag(tagName);
    }

    @Override
    public Double getTagValue(String tagName) {
        return _profile.getTagValue(tagName);
    }

    /**
     * Returns existing values of properties with given keys.
     */
    public Map<Dimension, Object> getPropertiesForKeys(Dimension ... dim) {
        return _profile.getPropertiesForKeys(dim);
    }

    public Location getLastLocation() {
        return _profile.getLastLocation();
    }

    public void setLastLocation(final Location loc) {
        _profile.setLastLocation(loc);
    }


    public void beginSession() {

        // Captured once so that both branches record the same LAST_SESSION_T.
        final long lastSessionT =  System.currentTimeMillis();
        long sessionNumber = _profile.getSessionNumber();

        // first session ever: initialize profile and track its start
        if (sessionNumber == 0) {
            // A stored session number of 0 means no earlier session. For example, 0 becomes 1,
            // with BIRTHDAY set and trackStartFirstSession called, while 4 becomes 5 with no
            // tracker call.
            sessionNumber = 1;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            // A second clock read, so BIRTHDAY can differ from LAST_SESSION_T by a few
            // milliseconds.
            _profile.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
            _tracker.trackStartFirstSession();

        } else {
            // follow up session number
            sessionNumber += 1;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
        }

        MLog.d("Session number %d", sessionNumber);

    }


    public void endSessionWithLength(long sessionLenSec) {

        // properties
        long sumSessionLengths = _profile.getLongProperty(Dimension.SUM_SESSION_LENGTHS);
        // getLongProperty gives 0 when the key is missing, so sums start from zero. For example, a
        // stored 300 plus a 120-second session stores 420, while SESSION_LENGTH keeps only the
        // latest 120.
        sumSessionLengths += sessionLenSec;
        _profile.setProperty(Dimension.SUM_SESSION_LENGTHS, sumSessionLengths);
        _profile.setProperty(Dimension.SESSION_LENGTH, sessionLenSec);

        // event
        _tracker.trackEndSession();

    }

    @Override
    public void save(final MOCACallback<MOCAInstance> callback) {

        // Without a connection the callback fails at once with NoInternetConnection, and
        // beforeSave never runs.
        if (!_ctx.hasInternetConnection()) {
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available"));
            return;
        }

        beforeSave();

        MLog.i("Saving profile to cloud...");
        if (MLog.isDebugEnabled())
            MLog.d(_profile.toString());
        final Cloud cloud = Cloud.get();
        // The callback is handed to the cloud upload; on this path this method does not call it
        // itself.
        cloud.uploadInstance(this, callback);

    }

    /**
     * Hook invoked before uploading; does nothing by default.
     */
    void beforeSave() {}


    public PropertyContainer serialize() {
        return _profile.serialize();
    }


    @Override
    public void setProperty(String key, Object value) {
        _profile.setCustomProperty(key, value);
    }

    @Override
    public Object getProperty(String key) {
        // Standard properties win over custom ones with the same key; only a null standard value
        // falls through to the custom set.
        Object value = _profile.getProperty(key);
        if (value == null) {
            value = _profile.getCustomProperty(key);
        }
        return value;
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // Typed getters return null for a missing value or a non-Number. For example, Double 2.7
        // gives 2 here, while the String "5" gives null.
        if (value != null && (value instanceof Number)) {
            return ((Number)value).longValue();
        }
        return null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        if (value != null && (value instanceof Number)) {
            return ((Number)value).intValue();
        }
        return null;
    }

    @Override
    public String getStringProperty(String key) {
        Object value = getProperty(key);
        if (value != null) {
            // Any non-null value is converted with toString; for example, Long 42 gives "42".
            return value.toString();
        }
        return null;
    }

    @Override
    public Float getFloatProperty(String key) {
        Object value = getProperty(key);
        if (value != null && (value instanceof Number)) {
            return ((Number)value).floatValue();
        }
        return null;
    }

    @Override
    public Double getDoubleProperty(String key) {
        Object value = getProperty(key);
        if (value != null && (value instanceof Number)) {
            return ((Number)value).doubleValue();
        }
        return null;
    }

    @Override
    public Boolean getBoolProperty(String key) {
        Object value = getProperty(key);
        if (value != null && (value instanceof Boolean)) {
            return ((Boolean)value).booleanValue();
        }
        return null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value.getClass().isArray()) {
            return (Object[])value;
        }
        return null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value.getClass().isArray()) {
            Object[] arr = (Object[])value;
            // Every element must be a String; copyOf into String[] throws ArrayStoreException
            // otherwise.
            return Arrays.copyOf(arr, arr.length, String[].class);
        }
        return null;
    }

    public Object getProperty(Dimension dim) {
        return _profile.getProperty(dim.getName());
    }

    @Override
    public Set<String> propertySet() {
        Set<String> keys = _profile.propertySet();
        // Gives the union of standard and custom keys, with a key present in both appearing once.
        keys.addAll(_profile.customPropertySet());
        return keys;
    }

    @Override
    public boolean containsProperty(String key) {
        // The order differs from getProperty, but the OR result is the same either way.
        return _profile.containsCustomProperty(key) || _profile.containsProperty(key);
    }


    public void uploadAsync() {

        // Results are only logged; no caller is told whether the upload succeeded.
        save(new MOCACallback<MOCAInstance>() {

            @Override
            public void success(MOCAInstance mocaInstance) {
                MLog.i("Profile saved");
                MLog.d("Instance IID is %s", _iid);
            }

            @Override
            public void failure(MOCAException e) {
                MLog.e("Save instance failed with error %s", e.getMessage());
            }
        });

    }

    /**
     * Get value of a symbol.
     *
     * Symbols prefixed with "user." are resolved by the logged user, "tags" returns
     * the tag names, any other symbol is looked up in standard and then custom properties.
     *
     * No support for escaping.
     *
     * @param symbol name of the symbol (ex.: user.fbid)
     */
    public Object getSymbolValue(String symbol) {

        String userPrefix = "user.";
        String tagsSymbol = "tags";

        if (symbol == null) {
            return null;
        }

        if (symbol.startsWith(userPrefix)) {
            // delegate to embedded object
            if (_user == null) {
                return null;
            }

            // For example, "user.fbid" passes "fbid" to the user object.
            String subSymbol = symbol.substring(userPrefix.length());
            return _user.getSymbolValue(subSymbol);

        } else if (symbol.equals(tagsSymbol)) {
            // Only the exact symbol "tags" matches here; "tags.x" falls through to the property
            // lookup.
            return _profile.getTagNames();

        } else {
            // try standard and custom properties
            Object value = _profile.getProperty(symbol);
            if (value == null) {
                value = _profile.getCustomProperty(symbol);
            }
            return value;
        }
    }

    public boolean containsSymbol(String symbol) {
        // A symbol that exists but holds null counts as absent.
        return getSymbolValue(symbol) != null;
    }

    public Profile getProfile() {
        return _profile;
    }
}
