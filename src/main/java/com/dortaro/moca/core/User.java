/*
 * Represents one user by id, backed by a BaseProfile stored through the context's StorageManager.
 * The constructor checks the id, the context, the storage manager and the tracker, then loads the
 * stored profile, or creates one with system dimensions if loading fails; either way it stamps and
 * persists fresh timestamps. login and logout flip an in-memory flag, update the session counter
 * and times in the profile, and report through the tracker. The typed getters read custom
 * properties and return null when the type does not match, and save hands the user to Cloud when a
 * connection exists.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

public class User implements MOCAUser {

    // Factory
    public static User getOrCreateUser(String userId, MOCA.LibContext context) {
        // Each call constructs a new User, which loads whatever profile is stored for this id.
        return new User(userId, context);
    }

    private final String _userId;
    private final StorageManager _storage;
    private final EventTracker _tracker;
    private final BaseProfile _profile;
    private final MOCA.LibContext _ctx;

    /**
     * Held only in memory and false for every new object, even if the stored USER_LOGGED_IN is
     * true, so logout does nothing until login has run on this object.
     */
    private boolean _loggedIn = false;

    /**
     * Throws IllegalArgumentException for a null id or context, or when the context has no storage
     * manager or tracker.
     */
    private User(String userId, MOCA.LibContext context) {

        if(userId == null) {
            throw new IllegalArgumentException("UserId must not be null");
        }

        if(context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        _ctx = context;
        _userId = userId;
        _storage = context.getStorageManager();
        if(_storage == null) {
            throw new IllegalArgumentException("Storage service must not be null");
        }

        _tracker = context.getTracker();
        if(_tracker == null) {
            throw new IllegalArgumentException("Event tracker must not be null");
        }

        _profile = getOrCreateUserProfile();
    }

    private BaseProfile getOrCreateUserProfile() {

        // A null result covers both a missing profile and a failed load; either way a new profile
        // is built.
        BaseProfile bp = loadUserProfile();
        if(bp == null) {
            bp = createUserProfile();
        }

        return bp;
    }

    private BaseProfile loadUserProfile() {

        BaseProfile bp = new BaseProfile(_storage, _userId);

        try {
            // False is treated as no stored profile, and the caller creates a new one.
            if(!bp.loadProperties()) {
                return null;
            }

            // Load all properties that are not reserved for MOCA internals,
            // ie, the non-standard stuff
            bp.loadCustomProperties();
            // Update mutable system property, ie, stamp the current local time
            updateAutoProperties(bp);
        }
        catch(Exception e) {
            // If something goes wrong, log it and let the caller
            // create the user from scratch
            MLog.e("Load user profile failed. Recovering...", e);
            return null;
        }

        return bp;
    }

    private BaseProfile createUserProfile() {

        // SESSION starts at 0, so the first login makes it 1; BIRTHDAY is the creation time in
        // epoch milliseconds.
        BaseProfile bp = new BaseProfile(_storage, _userId);
        bp.setProperty(Dimension.TYPE, "user");
        bp.setProperty(Dimension.ENTITY_ID, _userId);
        bp.setProperty(Dimension.INSTANCE_ID, _ctx.getInstance().getId());
        bp.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        bp.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
        bp.setProperty(Dimension.SESSION, 0L);
        bp.setProperty(Dimension.LAST_SESSION_T, null);
        // Update mutable system property, ie, stamp the current local time
        updateAutoProperties(bp);
        return bp;
    }

    private void updateAutoProperties(BaseProfile bp) {

        // TIMESTAMP is epoch milliseconds; both stamps are written through persistAutoProperties
        // on every load and every creation.
        bp.setProperty(Dimension.TIMESTAMP, System.currentTimeMillis());
        bp.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());
        bp.persistAutoProperties();
    }



    @Override
    public String getId() {
        return _userId;
    }

    public long getSessionNumber() {
        return _profile.getLongProperty(Dimension.SESSION);
    }

    @Override
    public void setProperty(String key, Object value) {
        _profile.setCustomProperty(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return _profile.getCustomProperty(key);
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // The instanceof test is already false for null; longValue truncates, so a stored 3.9
        // comes back as 3.
        if(value != null && value instanceof Number) {
            return ((Number)value).longValue();
        }
        return null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        // intValue keeps only the low 32 bits, so a stored 4294967297L (2^32 + 1) comes back as 1.
        if(value != null && value instanceof Number) {
            return ((Number)value).intValue();
        }
        return null;
    }

    @Override
    public String getStringProperty(String key) {
        Object value = getProperty(key);
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    @Override
    public Float getFloatProperty(String key) {
        Object value = getProperty(key);
        // Any Number is narrowed to float, so large longs or precise doubles lose precision.
        if(value != null && value instanceof Number) {
            return ((Number)value).floatValue();
        }
        return null;
    }

    @Override
    public Double getDoubleProperty(String key) {
        Object value = getProperty(key);
        if(value != null && value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        return null;
    }

    @Override
    public Boolean getBoolProperty(String key) {
        Object value = getProperty(key);
        // Only real Boolean values are returned; a stored string "true" gives null.
        if(value != null && value instanceof Boolean) {
            return (Boolean)value;
        }
        return null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        // isArray accepts any array, but the cast needs an array of reference type.
        if(value != null && value.getClass().isArray()) {
            return (Object[])value;
        }
        return null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        Object value = getProperty(key);
        if(value != null && value.getClass().isArray()) {
            Object[] arr = (Object[])value;
            // Copies into a new String[] of the same length; every element must be a String or
            // null to be stored in it.
            return Arrays.copyOf(arr, arr.length, String[].class);
        }
        return null;
    }

    @Override
    public Set<String> propertySet() {
        // Lists only custom keys, while containsProperty also checks the profile's own properties.
        return _profile.customPropertySet();
    }

    @Override
    public boolean containsProperty(String key) {
        return _profile.containsCustomProperty(key) || _profile.containsProperty(key);
    }

    @Override
    public String getEmail() {
        Object email = _profile.getCustomProperty(Dimension.USER_EMAIL.getName());
        return (email != null) ? email.toString() : null;
    }

    @Override
    public Date getBirthDate() {

        Object birthDate = _profile.getCustomProperty(Dimension.USER_BIRTH_DATE.getName());

        // Only a Long is converted, which is what setBirthDate stores via getTime(); other numeric
        // types give null.
        if(birthDate instanceof Long) {
            long bdUtc = (Long)birthDate;
            return new Date(bdUtc);
        }

        return null;
    }

    @Override
    public boolean isLoggedIn() {
        return _loggedIn;
    }

    public void login() {

        if(_loggedIn) {
            return;
        }

        _loggedIn = true;

        // Example: with SESSION at 4, login stores 5 and sets LAST_SESSION_T to now, which logout
        // later uses to measure the session.
        final long lastSessionT = System.currentTimeMillis();
        long sessionNumber = _profile.getLongProperty(Dimension.SESSION);
        sessionNumber++;
        _profile.setProperty(Dimension.SESSION, sessionNumber);
        _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
        _profile.setProperty(Dimension.USER_LOGGED_IN, true);

        // Generate some meaningful events automatically
        _tracker.trackUserLogin(this);
    }

    @Override
    public void logout() {

        if(!_loggedIn) {
            return;
        }

        long nowT = System.currentTimeMillis();

        // Example: a login at 1000 ms and a logout at 61000 ms give 60000 ms; a missing start time
        // gives 0.
        Long startSessionT = _profile.getLongProperty(Dimension.LAST_SESSION_T);
        Long sessionDurationMs = 0L;
        if(startSessionT != null) {
            sessionDurationMs = (nowT - startSessionT);
        }

        _profile.setProperty(Dimension.USER_LOGGED_IN, false);

        _loggedIn = false;

        // The instance's logout runs before the logout event is tracked.
        _ctx.getInstance().logout();

        // Generate some meaningful events automatically
        _tracker.trackUserLogout(this, sessionDurationMs);
    }

    @Override
    public void setEmail(String emailAddress) {
        _profile.setCustomProperty(Dimension.USER_EMAIL.getName(), emailAddress);
    }

    @Override
    public void setBirthDate(Date birthDate) {
        // birthDate must not be null, since getTime() is called on it; it is stored as epoch
        // milliseconds.
        _profile.setCustomProperty(Dimension.USER_BIRTH_DATE.getName(), birthDate.getTime());
    }

    /**
     * The profile's own value wins; a custom property with the same name is consulted only when
     * that value is null.
     */
    public Object getSymbolValue(String symbol) {

        if(symbol == null) {
            return null;
        }

        // Look in profile symbols first...
        Object value = _profile.getProperty(symbol);
        // ...and in custom symbols
        if(value == null) {
            value = _profile.getCustomProperty(symbol);
        }

        return value;
    }

    public PropertyContainer serialize() {
        return _profile.serialize();
    }

    @Override
    public void save(MOCACallback<MOCAUser> callback) {

        // Without a connection, the callback fails at once with NoInternetConnection and nothing
        // is uploaded; callback must be non-null.
        if(!_ctx.hasInternetConnection()) {
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection,
                    "No internet connection available"));
            return;
        }

        MLog.i("Saving user profile to cloud...");
        if(MLog.isDebugEnabled()) {
            MLog.d(_profile.toString());
        }

        Cloud cloud = Cloud.get();
        // The callback is handed to Cloud.uploadUser, which reports the outcome.
        cloud.uploadUser(this, callback);
    }

}
