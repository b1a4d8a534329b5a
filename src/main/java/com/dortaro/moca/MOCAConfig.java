package com.dortaro.moca;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.dortaro.moca.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class contains MOCA SDK configuration.
 */
public final class MOCAConfig {
    private static final String MOCA_APP_KEY = "moca.APP_KEY";
    private static final String MOCA_APP_SECRET = "moca.APP_SECRET";
    private static final String MOCA_LOG_LEVEL = "moca.LOG_LEVEL";
    private static final String MOCA_CACHE_DISK_SIZE_IN_MB = "moca.CACHE_DISK_SIZE_IN_MB";
    private static final String MOCA_AUTOMATIC_PUSH_SETUP_ENABLED = "moca.AUTOMATIC_PUSH_SETUP_ENABLED";
    private static final String MOCA_PROXIMITY_SERVICE_ENABLED = "moca.PROXIMITY_SERVICE_ENABLED";
    private static final String MOCA_GEOLOCATION_SERVICE_ENABLED = "moca.GEOLOCATION_SERVICE_ENABLED";
    private static final String MOCA_DATA_FETCH_INTERVAL_MS= "moca.DATA_FETCH_INTERVAL_MS";
    private static final String MOCA_EVENT_UPLOAD_INTERVAL_MS = "moca.EVENT_UPLOAD_INTERVAL_MS";
    private static final String MOCA_CUSTOM_PREFIX = "moca.CUSTOM_";
    
    public static final MOCALogLevel DEFAULT_LOG_LEVEL = MOCALogLevel.Info;
    public static final int DEFAULT_CACHE_DISK_SIZE_IN_MB = 100;
    public static final boolean DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED = true;
    public static final boolean DEFAULT_PROXIMITY_SERVICE_ENABLED = true;
    public static final boolean DEFAULT_GEOLOCATION_SERVICE_ENABLED = true;
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final long DEFAULT_DATA_FETCH_INTERVAL_MS=60l*60l*1000l;
    /**
     * Fifteen minutes: 15 * 60 * 1000 = 900,000 ms.
     */
    public static final long DEFAULT_EVENT_UPLOAD_INTERVAL_MS=15l*60l*1000l;
    public static final String MOCA_CUSTOM_PUSH_ICON="moca.CUSTOM_PUSH_ICON";

    /**
     * Returns default MOCA configuration from AndroidManifest.xml file
     *
     * @param application current application object
     *
     * @return MOCA SDK configuration instance filled with the data from AndroidManifest.xml
     * file.
     *
     * @throws MOCAException if configuration cannot be retrieved for any reason.
     */
    public static MOCAConfig getDefault(Application application) throws MOCAException {
        // Every failure in this block, including the MOCAExceptions thrown below, is caught at the
        // end and rethrown as InvalidConfiguration wrapping the original cause.
        try {
            // Extract configuration from application's meta-data
            ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo == null) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                        "Cannot read application meta data  from AndroidManifest.xml");
            }

            Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                        "Cannot read meta data bundle  from AndroidManifest.xml");
            }

            // Fetch application key and secret from meta-data bundle
            String appKey = bundle.getString(MOCA_APP_KEY);
            // A key made only of whitespace counts as missing, just like an absent entry.
            if (appKey == null || appKey.trim().length() == 0) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                        "Failed to load MOCA app key '" + MOCA_APP_KEY + "' from AndroidManifest.xml");
            }

            String appSecret = bundle.getString(MOCA_APP_SECRET);
            if (appSecret == null || appSecret.trim().length() == 0) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                        "Failed to load MOCA app secret '" + MOCA_APP_SECRET + "' from AndroidManifest.xml");
            }

            // Fetch optional attributes from meta-data bundle
            MOCAConfig cfg = new MOCAConfig();
            cfg.setAppKey(appKey);
            cfg.setAppSecret(appSecret);
            // Bundle.getBoolean and getInt return the default when the entry is absent or has
            // another type.
            cfg.setAutomaticPushSetupEnabled(bundle.getBoolean(MOCA_AUTOMATIC_PUSH_SETUP_ENABLED,
                    MOCAConfig.DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED));
            cfg.setGeoLocationServiceEnabled(bundle.getBoolean(MOCA_GEOLOCATION_SERVICE_ENABLED,
                    MOCAConfig.DEFAULT_GEOLOCATION_SERVICE_ENABLED));
            cfg.setProximityServiceEnabled(bundle.getBoolean(MOCA_PROXIMITY_SERVICE_ENABLED,
                    MOCAConfig.DEFAULT_PROXIMITY_SERVICE_ENABLED));
            cfg.setCacheDiskSizeInMB(bundle.getInt(MOCA_CACHE_DISK_SIZE_IN_MB,
                    MOCAConfig.DEFAULT_CACHE_DISK_SIZE_IN_MB));
            cfg.setLogLevel(getLogLevel(bundle.getString(MOCA_LOG_LEVEL),
                    MOCAConfig.DEFAULT_LOG_LEVEL));
            // Intervals are read as strings so that the manifest can hold "auto". See
            // getLong(Bundle, ...).
            cfg.setDataFetchIntervalMs(getLong(bundle, MOCA_DATA_FETCH_INTERVAL_MS, 
                            MOCAConfig.DEFAULT_DATA_FETCH_INTERVAL_MS));
            cfg.setEventUploadIntervalMs(getLong(bundle, MOCA_EVENT_UPLOAD_INTERVAL_MS, 
                    MOCAConfig.DEFAULT_EVENT_UPLOAD_INTERVAL_MS));

            // Extract custom properties
            for(String key : bundle.keySet()) {
                if(key.startsWith(MOCA_CUSTOM_PREFIX)) {
                    Object value = bundle.get(key);
                    // Non-string manifest values are stored in their toString() form. For example,
                    // an integer 5 becomes "5".
                    cfg.setCustomProperty(key, value != null ? value.toString() : null);
                }
            }

            // We're done
            return cfg;

        } catch(Exception ex) {
            throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                    "Get MOCA configuration from AndroidManifest.xml failed", ex);
        }
    }

    /**
     * Returns defaultValue when the entry is absent, is "auto" in any case, or does not parse as a
     * long. A numeric manifest value is not stored as a String, so getString yields null and the
     * default applies.
     */
    private static Long getLong(Bundle bundle, String propertyName, long defaultValue) {
        String value = bundle.getString(propertyName, null);
        if(value == null || "auto".equalsIgnoreCase(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch(Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns default MOCA configuration filled with the data from the parameters and from
     * default values for other configuration parameters.
     *
     * @param appKey MOCA application key.
     * @param appSecret MOCA application secret.
     *
     * @return MOCA SDK configuration instance filled with the data from provided params and
     * default values.
     */
    public static MOCAConfig getDefault(String appKey, String appSecret) {

        MOCAConfig cfg = new MOCAConfig();
        cfg.setAppKey(appKey);
        cfg.setAppSecret(appSecret);

        return cfg;
    }

    /**
     * Load configuration from file
     *
     * @param ctx context interface pointer
     * @param fileName name of the property file containing the configuration
     *
     * @return MOCA SDK configuration instance filled with the data from provided properties file.
     *
     * @throws IOException if property file is not found or it cannot be loaded for any reason.
     */
    public static MOCAConfig loadFromProperties(Context ctx, String fileName) throws IOException {
        // Unlike the manifest path, custom "moca.CUSTOM_" entries are not copied from properties.
        Properties props = new Properties();
        AssetManager amgr = ctx.getAssets();
        InputStream stream = amgr.open(fileName);
        try {
            props.load(stream);
        } finally {
            stream.close();
        }

        // Parse failures surface as IOException, not as MOCAException.
        return loadFromProperties(ctx, props);
    }

    /**
     * Load configuration from properties
     *
     * @param ctx context interface pointer
     * @param props the properties containing the configuration
     *
     * @return MOCA SDK configuration instance filled with the data from provided properties file.
     *
     * @throws IOException if a required property is missing.
     */
    public static MOCAConfig loadFromProperties(Context ctx, Properties props) throws IOException {
        // Both values must be present, but an empty string is accepted here.
        String appKey = getRequiredString(props, MOCA_APP_KEY);
        String appSecret = getRequiredString(props, MOCA_APP_SECRET);

        MOCAConfig cfg = new MOCAConfig();
        cfg.setAppKey(appKey);
        cfg.setAppSecret(appSecret);
        cfg.setAutomaticPushSetupEnabled(getBool(props, MOCA_AUTOMATIC_PUSH_SETUP_ENABLED,
                        MOCAConfig.DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED));
        cfg.setGeoLocationServiceEnabled(getBool(props, MOCA_GEOLOCATION_SERVICE_ENABLED,
                        MOCAConfig.DEFAULT_GEOLOCATION_SERVICE_ENABLED));
        cfg.setProximityServiceEnabled(getBool(props, MOCA_PROXIMITY_SERVICE_ENABLED,
                        MOCAConfig.DEFAULT_PROXIMITY_SERVICE_ENABLED));
        cfg.setCacheDiskSizeInMB(getInt(props, MOCA_CACHE_DISK_SIZE_IN_MB,
                        MOCAConfig.DEFAULT_CACHE_DISK_SIZE_IN_MB));
        // Log level names match MOCALogLevel constants ignoring case. For example, "debug" selects
        // Debug, and an unknown name falls back to the default.
        cfg.setLogLevel(getLogLevel(props, MOCA_LOG_LEVEL, MOCAConfig.DEFAULT_LOG_LEVEL));
        cfg.setDataFetchIntervalMs(getLong(props, MOCA_DATA_FETCH_INTERVAL_MS,
                        MOCAConfig.DEFAULT_DATA_FETCH_INTERVAL_MS));
        cfg.setEventUploadIntervalMs(getLong(props, MOCA_EVENT_UPLOAD_INTERVAL_MS,
                        MOCAConfig.DEFAULT_EVENT_UPLOAD_INTERVAL_MS));

        return cfg;
    }

    /** MOCA application key */
    public String getAppKey() {
        return _appKey;
    }

    protected void setAppKey(String appKey) {
        _appKey = appKey;
    }

    /** MOCA application secret */
    public String getAppSecret() {
        return _appSecret;
    }

    protected void setAppSecret(String appSecret) {
        _appSecret = appSecret;
    }

    /** MOCA Log Level. */
    public MOCALogLevel getLogLevel() {
        return _logLevel;
    }

    protected void setLogLevel(MOCALogLevel logLevel) {
        _logLevel = logLevel;
    }

    /**
     * Disk cache size in MB.
     */
    public int getCacheDiskSizeInMB() {
        return _cacheDiskSizeInMB;
    }

    protected void setCacheDiskSizeInMB(int cacheDiskSizeInMB) {
        _cacheDiskSizeInMB = cacheDiskSizeInMB;
    }

    /**
     * Indicates if SDK should perform the push setup automatically.
     */
    public boolean isAutomaticPushSetupEnabled() {
        return _automaticPushSetupEnabled;
    }

    protected void setAutomaticPushSetupEnabled(boolean automaticPushSetupEnabled) {
        _automaticPushSetupEnabled = automaticPushSetupEnabled;
    }

    /** Indicates if SDK proximity service should be enabled in this application.
     */
    public boolean isProximityServiceEnabled() {
        return _proximityServiceEnabled;
    }

    protected void setProximityServiceEnabled(boolean proximityServiceEnabled) {
        _proximityServiceEnabled = proximityServiceEnabled;
    }

    /** Indicates if geo-location service should be used in your application.
     */
    public boolean isGeoLocationServiceEnabled() {
        return _geoLocationServiceEnabled;
    }

    protected void setGeoLocationServiceEnabled(boolean geoLocationServiceEnabled) {
        _geoLocationServiceEnabled = geoLocationServiceEnabled;
    }

    /**
     * Interval in millis to fetch configuration from MOCA servers
     */
    public long getDataFetchIntervalMs() {
        return _dataFetchIntervalMs;
    }

    /**
     * Unlike the other setters, the interval setters are public and can be changed after loading.
     */
    public void setDataFetchIntervalMs(long dataFetchIntervalMs) {
        _dataFetchIntervalMs = dataFetchIntervalMs;
    }

    /** Interval in millis to upload events to MOCA servers */
    public long getEventUploadIntervalMs() {
        return _eventUploadIntervalMs;
    }

    public void setEventUploadIntervalMs(long eventUploadIntervalMs) {
        _eventUploadIntervalMs = eventUploadIntervalMs;
    }

    /**
     * Returns custom property provided in the AndroidManifest as 'moca.CUSTOM_.*' entries.
     *
     * @param customKey name of the custom key, always be prefixed by MOCAConfig#MOCA_CUSTOM_PREFIX
     *
     * @return string containing the value of requested custom property or NULL if no such value has been found.
     *
     * @see MOCAConfig#setCustomProperty
     */
    public String getCustomProperty(String customKey) {
        return _customProperties.get(customKey);
    }

    /**
     * Returns minimal API level required by the MOCA SDK to work on the device.
     *
     * @see android.os.Build.VERSION_CODES
     *
     * @return minimal required API level.
     */
    public int minSdkVersion() {
        // The value matches Android API 15 in Build.VERSION_CODES.
        return 15;
    }

    // region Internal Methods

    /**
     * Sets custom property read from/to a storage /configuration.
     *
     * @param key       Name of the property. Must not be null.
     * @param value     Value of the custom property.
     */
    public void setCustomProperty(String key, String value) {
        // Null values are allowed and stored. Only a null key is rejected.
        if(key == null) {
            throw new IllegalArgumentException("Custom key must not be null");
        }
        _customProperties.put(key, value);
    }
    // endregion

    // region Private Methods

    private MOCAConfig() {
    }

    private static MOCALogLevel getLogLevel(Properties props, String propertyName,
                                            MOCALogLevel defaultValue) {
        String propValue = props.getProperty(propertyName);
        for(MOCALogLevel level : MOCALogLevel.values()) {
            // equalsIgnoreCase(null) is false, so a missing property falls through to the default.
            if(level.name().equalsIgnoreCase(propValue)) {
                return level;
            }
        }
        return defaultValue;
    }

    private static MOCALogLevel getLogLevel(String value, MOCALogLevel defaultValue) {
        for(MOCALogLevel level : MOCALogLevel.values()) {
            if(level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        return defaultValue;
    }

    /**
     * A missing property reaches Integer.valueOf(null), which throws NumberFormatException. It is
     * therefore logged as a warning and the default is returned.
     */
    private static int getInt(Properties props, String propertyName, int defaultValue) {
        String propValue = props.getProperty(propertyName);
        try {
            return Integer.valueOf(propValue);
        } catch(NumberFormatException ex) {
            MLog.w("Expected integer value of property '" + propertyName +
                    "'. Using default.");
            return defaultValue;
        }
    }

    /**
     * A missing property is handled like one with a bad format: a warning is logged and the
     * default is used.
     */
    private static long getLong(Properties props, String propertyName, long defaultValue) {
        String propValue = props.getProperty(propertyName);
        try {
            return Long.valueOf(propValue);
        } catch(NumberFormatException ex) {
            MLog.w("Expected long value of property '" + propertyName +
                    "'. Using default.");
            return defaultValue;
        }
    }

    private static boolean getBool(Properties props, String propertyName, boolean defaultValue) {
        String propValue = props.getProperty(propertyName);
        Boolean boolValue = Boolean.valueOf(propValue);
        if(propValue == null) {
            return defaultValue;
        }
        return boolValue.booleanValue();
    }

    /**
     * Only absence is checked. Whitespace or empty values are returned unchanged.
     */
    private static String getRequiredString(Properties props, String propertyName)
            throws IOException {
        String propValue = props.getProperty(propertyName);
        if(propValue == null) {
            throw new IOException("Missing property " + propertyName);
        }
        return propValue;
    }

    private String _appKey;
    private String _appSecret;

    /**
     * Fields start at the defaults, so getDefault(String, String) only needs to set the key and
     * secret.
     */
    private MOCALogLevel _logLevel = DEFAULT_LOG_LEVEL;
    private int _cacheDiskSizeInMB = DEFAULT_CACHE_DISK_SIZE_IN_MB;
    private long _dataFetchIntervalMs=DEFAULT_DATA_FETCH_INTERVAL_MS;
    private long _eventUploadIntervalMs=DEFAULT_EVENT_UPLOAD_INTERVAL_MS;

    private boolean _automaticPushSetupEnabled = DEFAULT_AUTOMATIC_PUSH_SETUP_ENABLED;
    private boolean _proximityServiceEnabled = DEFAULT_PROXIMITY_SERVICE_ENABLED;
    private boolean _geoLocationServiceEnabled = DEFAULT_GEOLOCATION_SERVICE_ENABLED;

    private Map<String, String> _customProperties = new HashMap<String, String>();

    // endregion
}
