package com.dortaro.moca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MOCA SDK is available for Android API level 14 (Ice Cream Sandwich) and higher.
 * <p>MOCA Core APIs are in package {@code com.dortaro.moca}.
 */
public final class MOCA {

    /**
     * Returned by getVersion, which works without initialization.
     */
    private static final String MOCA_VERSION = "1.5.0";

    private static LibContext _libContext;
    /**
     * Guards creating and tearing down _libContext. initializeSDK and shutdown both synchronize on
     * it, so only one context is ever built at a time.
     */
    final static Object _lock = new Object();
    /**
     * SharedPreferences key behind setAutoInitOnPush and getAutoInitOnPush. Both take a Context,
     * so they work before initializeSDK.
     */
    private static final String MOCA_AUTOINIT_ON_PUSH_KEY = "MOCA_AUTO_INIT_ON_PUSH";

    private MOCA() {
        // Static-only entry point; throwing here also blocks reflective instantiation.
        throw new AssertionError();
    }

    /**
     * Initializes MOCA platform with the default configuration. Initialize the SDK only once,
     * most likely it would be called from {@link android.app.Application#onCreate()}.
     * @param application The {@code Application} global application object.
     */
    public static void initializeSDK(Application application) {
        // A null config is replaced by MOCAConfig.getDefault(application).
        initializeSDK(application, null);
    }

    /**
     * Initializes MOCA platform with specific configuration. Initialize the SDK only once,
     * most likely it would be called from {@link android.app.Application#onCreate()}.
     * @param application The {@code Application} global application object.
     */
    public static void initializeSDK(Application application, MOCAConfig config) {
        synchronized (_lock) {
            // Later calls return silently and any config they pass is ignored. Call shutdown first
            // to initialize again with a new config.
            if (_libContext != null) {
                return;
            }
            // Below API 14 this logs and returns without throwing. initialized() stays false, so
            // every API that calls checkInitialized will throw IllegalStateException.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MLog.e("MOCA SDK is not supported prior to Android API 14.");
                return;
            }

            // Checked after the API level, so on old devices a null application is not reported.
            if (application == null) {
                throw new IllegalArgumentException("Application object must not be null");
            }
            if (config == null) {
                config = MOCAConfig.getDefault(application);
            }
            // Set before the context is built, so logging during construction and initialize uses
            // the configured level.
            MLog.setLogLevel(config.getLogLevel());
            try {
                // Assigned before initialize() runs, so getLibContext() already returns it during
                // initialization. On any failure it is reset to null and initialized() reports
                // false.
                _libContext = new LibContext(application, config);
                _libContext.initialize();
            } catch (IllegalArgumentException iae) {
                _libContext = null;
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, iae.getMessage());
            } catch (Exception e) {
                _libContext = null;
                throw new MOCAException(MOCAException.ErrorCode.InitException, "Init SDK failed", e);
            }
        }
    }

    /**
     * Checks whether MOCA is initialized.
     * @return {@code true} if MOCA has been initialized, otherwise {@code false}.
     */
    public static boolean initialized() {
        return _libContext != null;
    }

    /**
     * Shut down MOCA. Once it is stopped, MOCA SDK APIs cannot be used unless the SDK is initialized again.
     */
    public static void shutdown() {
        // Throws when not initialized, so a second shutdown call throws rather than doing nothing.
        checkInitialized();
        synchronized (_lock) {
            // Re-checked under the lock because another thread may have cleared it after
            // checkInitialized passed.
            if (_libContext != null) {
                _libContext.shutdown();
                _libContext = null;
            }
        }
    }

    /** Gets the MOCA SDK version.
     * @return The MOCA SDK version string.
     */
    public static String getVersion() {
        return MOCA_VERSION;
    }

    /**
     * Gets the MOCA application key.
     * @return The MOCA application key.
     */
    public static String getAppKey() {
        checkInitialized();
        return _libContext.getAppKey();
    }

    /**
     * Gets the MOCA application secret.
     * @return The MOCA application secret.
     */
    public static String getAppSecret() {
        checkInitialized();
        return _libContext.getAppSecret();
    }

    /**
     * Gets the log level that is being used by MOCA SDK.
     * @return The log level.
     */
    public static MOCALogLevel getLogLevel() {
        // Works before initialization and returns whatever MLog holds; initializeSDK sets it from
        // the config.
        return MLog.getLogLevel();
    }

    /**
     * Gets the application context provided in initialize step.
     * @return The application context.
     */
    public static Application getApplication() {
        checkInitialized();
        return _libContext.getApplication();
    }

    /**
     * Gets Instance API set.
     * @return The {@link MOCAInstance Instance API set}.
     */
    public static MOCAInstance getInstance() {
        checkInitialized();
        return _libContext.getInstance();
    }

    /**
     * Gets Proximity services API set.
     * @return The {@link com.dortaro.moca.MOCAProximityService ProximityService API set},
     *         or {@code null} if the proximity service is not running.
     * @see #isProximityAvailable()
     * @see #proximityEnabled()
     */
    public static MOCAProximityService getProximityService() {
        checkInitialized();
        // The manager is null when the config disabled proximity or the device lacked support at
        // init time.
        if (_libContext.getProximityManager() != null)
            return _libContext.getProximityManager().getService();
        return null;
    }

    /**
     * Checks whether Proximity feature is available on the device.
     * @return {@code true} if Proximity feature is available, otherwise, it returns false.
     * @see #proximityEnabled()
     */
    public static boolean isProximityAvailable() {
        checkInitialized();
        // Checks device capability on every call, whether or not the proximity service was
        // started.
        return ProximityManager.isProximityAvailable(_libContext.getApplication());
    }

    /**
     * Checks whether Proximity scan is enabled.
     * @return {@code true} if the proximity service is running and enabled, otherwise false.
     */
    public static boolean proximityEnabled() {
        checkInitialized();
        return _libContext.proximityEnabled();
    }

    /**
     * Requests to enable or disable Proximity scan. Currently has no effect.
     * @param enable - {@code true} to enable, otherwise, set it to false
     */
    public static void setProximityEnabled(boolean enable) {
        checkInitialized();
        // The LibContext method has an empty body, so this only enforces initialization.
        _libContext.setProximityEnabled(enable);
    }

    /** Set if the platform will auto-initialize on push notification events.
     *
     * @param context - Application context.
     * @param enable - {@code true} auto-initialize on push events, otherwise disable this
     *               auto-initialize feature.
     */
    public static void setAutoInitOnPush(Context context, boolean enable) {
        AndroidUtils.putSharedPreference(context, MOCA_AUTOINIT_ON_PUSH_KEY, enable);
    }

    /** Check if the platform will auto-initialize on push notification events.
     *
     * @param context - Application context.
     * @return {@code true} if the platform will auto-initialize on push events, otherwise, it returns false.
     */
    public static boolean getAutoInitOnPush(Context context) {
        // Defaults to false when the preference was never written.
        return AndroidUtils.getSharedPreference(context, MOCA_AUTOINIT_ON_PUSH_KEY, false);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @param value - Any integer value, useful for metrics.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, long value) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, value);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @param item - Name of an item.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, String item) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, item);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @param item - Name of an item.
     * @param value - Any integer value, useful for metrics.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, String item, long value) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, item, value);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @param category - Category of the event.
     * @param item - Name of an item.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, String category, String item) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, category, item);
    }

    /**
     * Track a custom event in MOCA.
     * @param verb - Verb of the custom event.
     * @param category - Category of the event.
     * @param item - Name of an item.
     * @param value - Any integer value, useful for metrics.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, String category, String item, long value) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, category, item, value);
    }

    /**
     * Tracks a custom event with arbitrary attributes in MOCA.
     * @param verb - Verb of the custom event.
     * @param attrs - Arbitrary attributes of the event.
     * @return {@code true} if the event is tracked successfully.
     */
    public static boolean track(String verb, Map<String, Object> attrs) {
        checkInitialized();
        return _libContext.getTracker().trackCustom(verb, attrs);
    }

    /**
     * Failures from the push manager are logged and swallowed; only the uninitialized state
     * throws.
     */
    public static void handleNotification(Intent intent) {
        checkInitialized();
        try {
            _libContext.getPushManager().handleReceive(intent);
        } catch (Exception e) {
            MLog.e("handleNotification failed", e);
        }
    }

    /**
     * Any exception from the push manager yields false.
     */
    public static boolean isMocaNotification(Intent intent) {
        checkInitialized();
        try {
            return _libContext.getPushManager().isMocaNotification(intent);
        } catch (Exception e) {
            MLog.e("isMocaNotification failed", e);
            return false;
        }
    }

    /**
     * True only means the fetch was requested and the result arrives through callback. False means
     * no proximity manager or a throw, and this method then never invokes callback.
     */
    public static boolean performFetchWithCallback(MOCACallback<ProximityData> callback) {
        checkInitialized();
        try {
            if (_libContext.getProximityManager() == null)
                return false;
            _libContext.getProximityManager().fetchAsync(callback);
            return true;
        } catch (Exception e) {
            MLog.e("performFetchWithCallback failed", e);
            return false;
        }
    }

    /**
     * Every public API that needs the context calls this first. It runs outside _lock.
     */
    private static void checkInitialized() {
        if (_libContext == null)
            throw new IllegalStateException(
                    "MOCA SDK has not been initialized. You must call MOCA.initializeSDK(application, config) " +
                    "before using the MOCA library.");
    }

    /**
     * Null before initialization, after shutdown, or after a failed initialization.
     */
    public static LibContext getLibContext() {
        return _libContext;
    }

    /**
     * Holds every manager for one initialization. State moves Initializing, Ready, ShuttingDown,
     * Finalized; a failing initialize leaves it at Initializing.
     */
    public final static class LibContext {
        public enum LibState { Initializing, Ready, ShuttingDown, Finalized }

        private final Application _application;
        private LifecycleHandler _lifecycleHandler;
        private PushManager _pushManager;
        private GeoManager _geoManager;
        private ProximityManager _proximityManager;
        private StorageManager _storageManager;
        private EventTracker _tracker;
        private ProfileTracker _profileTracker;
        private Instance _instance;
        private LibState _libState;
        private ApplicationState _appState;
        private Locale _locale;
        private Activity _topLevelActivity;
        private MOCAConfig _config;
        private final String _appKey, _appSecret;
        /**
         * Boxed so null means no open session. It is set when the app enters the foreground and
         * cleared when the session ends.
         */
        private Long _foregroundTimestamp;

        protected LibContext(Application application, MOCAConfig config) {
            _application = application;
            _appKey = config.getAppKey();
            _config = config;
            // trim() rejects whitespace-only values too. The exception surfaces from initializeSDK
            // as InvalidConfiguration.
            if (_appKey == null || _appKey.trim().length() == 0)
                throw new IllegalArgumentException("MOCA app key must not be null or empty");
            _appSecret = config.getAppSecret();
            if (_appSecret == null || _appSecret.trim().length() == 0)
                throw new IllegalArgumentException("MOCA app secret must not be null or empty");
            // Stays Inactive until the first activity start switches it to Active.
            _appState = ApplicationState.Inactive;
            _locale = Locale.US;
            _libState = LibState.Initializing;
        }

        public LibState getState() {
            return _libState;
        }

        public String getAppKey() {
            return _appKey;
        }

        public String getAppSecret() {
            return _appSecret;
        }

        public MOCAConfig getConfig() {
            return _config;
        }

        public MOCALogLevel getLogLevel() {
            return _config.getLogLevel();
        }

        public Application getApplication() {
            return _application;
        }

        public ApplicationState getApplicationState() {
            return _appState;
        }

        public PushManager getPushManager() {
            return _pushManager;
        }

        public ProximityManager getProximityManager() {
            return _proximityManager;
        }

        public StorageManager getStorageManager() {
            return _storageManager;
        }

        public Instance getInstance() {
            return _instance;
        }

        public EventTracker getTracker() {
            return _tracker;
        }

        public ProfileTracker getProfileTracker() {
            return _profileTracker;
        }

        public GeoManager getGeoManager() {
            return _geoManager;
        }

        public Locale getLocale() {
            return _locale;
        }

        public Activity getTopLevelActivity() {
            return _topLevelActivity;
        }

        /**
         * Storage and trackers exist before services start, and lifecycle callbacks are registered
         * before storage and tracker start. Ready is set last, so it is reached only when every
         * step succeeded.
         */
        private void initialize() {
            _libState = LibState.Initializing;
            _storageManager = StorageManager.getOrCreateInstance(this);
            _tracker = EventTracker.getInstance(this);
            _profileTracker = ProfileTracker.getInstance(this);
            _instance = Instance.getOrCreateInstance(this);
            initServices();
            initLifecycle();
            _storageManager.start();
            _tracker.start();
            _libState = LibState.Ready;
        }

        /**
         * Services stop in reverse of their start order, with storage last. Lifecycle callbacks
         * are unregistered only afterwards.
         */
        protected void shutdown() {
            _libState = LibState.ShuttingDown;
            shutdownServices();
            if (_application != null) {
                _application.unregisterActivityLifecycleCallbacks(_lifecycleHandler);
                _lifecycleHandler = null;
            }
            if (_instance != null) {
                _instance = null;
            }
            _libState = LibState.Finalized;
        }

        private void initLifecycle() {
            _lifecycleHandler = new LifecycleHandler();
            _application.registerActivityLifecycleCallbacks(_lifecycleHandler);
        }

        private void initServices() {
            _pushManager = PushManager.getInstance(this);
            _pushManager.start();
            if (_config.isGeoLocationServiceEnabled()) {
                _geoManager = GeoManager.getInstance(this);
                _geoManager.start();
            }
            // Otherwise _proximityManager stays null, which getProximityService, proximityEnabled
            // and performFetchWithCallback treat as unavailable.
            if (_config.isProximityServiceEnabled() && ProximityManager.isProximityAvailable(_application)) {
                _proximityManager = ProximityManager.getInstance(this);
                _proximityManager.start();
            }
        }

        private void shutdownServices() {
            if (_proximityManager != null) {
                _proximityManager.stop();
                _proximityManager = null;
            }
            if (_geoManager != null) {
                _geoManager.stop();
                _geoManager = null;
            }
            if (_pushManager != null) {
                _pushManager.stop();
                _pushManager = null;
            }
            if (_tracker != null) {
                _tracker.stop();
                _tracker = null;
            }
            // Storage goes last so the tracker, stopped just before, is no longer running against
            // it.
            if (_storageManager != null) {
                _storageManager.stop();
                _storageManager.shutdown();
                _storageManager = null;
            }
        }

        public boolean proximityEnabled() {
            return _proximityManager != null && _proximityManager.getEnabled();
        }

        // Currently a no-op.
        void setProximityEnabled(boolean enable) {
        }

        void beginSessionAndUpload(boolean upload) {
            // Wall-clock milliseconds, consumed by endSessionAndUpload.
            _foregroundTimestamp = System.currentTimeMillis();
            _instance.beginSession();
            if (upload)
                _instance.uploadAsync();
        }

        void endSessionAndUpload(boolean upload) {
            // Without an open session nothing is ended or uploaded, so repeated calls are
            // harmless.
            if (_foregroundTimestamp != null) {
                // Whole seconds, truncated: 125 400 ms gives 125.
                long foreTimeSecs = (System.currentTimeMillis() - _foregroundTimestamp) / 1000l;
                _instance.endSessionWithLength(foreTimeSecs);
                _foregroundTimestamp = null;
                if (upload)
                    _instance.uploadAsync();
            }
        }

        private void onEnterForeground() {
            _appState = ApplicationState.Active;
            // Entering the foreground uploads the instance at once. Leaving ends the session
            // without an instance upload and instead asks storage to upload before it stops.
            beginSessionAndUpload(true);
            _storageManager.start();
        }

        private void onLeaveForeground() {
            _appState = ApplicationState.Background;
            endSessionAndUpload(false);
            // Requested before stop so pending storage data is queued for sending before storage
            // halts.
            _storageManager.uploadAsync();
            _storageManager.stop();
        }

        /**
         * Set on resume and cleared on pause, so it is null whenever no activity is resumed.
         */
        private void setTopLevelActivity(Activity activity) {
            _topLevelActivity = activity;
        }

        public boolean hasInternetConnection() {
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. No active network
            // yields false.
            ConnectivityManager cm = (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        // Counts started activities to detect when the app enters or leaves the foreground.
        private class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
            /**
             * Number of started but not yet stopped activities. 0 to 1 means foreground; 1 to 0
             * means background.
             */
            private AtomicInteger _startsCounter;

            protected LifecycleHandler() {
                _startsCounter = new AtomicInteger(0);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                MLog.v("onActivityCreated: " + Strings.toString(savedInstanceState));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                MLog.v("onActivityStarted: " + activity.getLocalClassName());
                // getAndIncrement returns the old value, so only the start that leaves zero
                // triggers foreground entry.
                if (_startsCounter.getAndIncrement() == 0) {
                    onEnterForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MLog.v("onActivityResumed: " + activity.getLocalClassName());
                setTopLevelActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MLog.v("onActivityPaused: " + activity.getLocalClassName());
                setTopLevelActivity(null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                MLog.v("onActivityStopped: %s", activity.getLocalClassName());
                // decrementAndGet returns the new value, so only the stop that reaches zero
                // triggers background entry.
                if (_startsCounter.decrementAndGet() == 0) {
                    onLeaveForeground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                MLog.v("onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                MLog.v("onActivityDestroyed: " + activity.getLocalClassName());
            }
        }
    }
}
