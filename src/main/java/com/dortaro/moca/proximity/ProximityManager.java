/*
 * Coordinates proximity features for the library. The constructor creates an ActionCentral, takes
 * the event and profile trackers from the library context, and starts a data fetch through
 * ProximityClient; when a fetch fails, the client's local data is used instead. Each new data set
 * accepted by updateCurrentData replaces _data, goes to the driver if one is running, refreshes
 * geofences and rebuilds the CampaignManager. start() schedules a periodic sync broadcast and
 * creates a MocaDriver once, handing it any data already loaded, and stop() discards the driver.
 * InternalEventListener receives events from the driver and the data, forwards them to the app's
 * EventListener and records them with the trackers.
 */
package com.dortaro.moca.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.AlarmScheduler;
import com.dortaro.moca.drivers.MocaDriver;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.handler.ActionCentral;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProximityManager implements MOCAProximityService {

    /**
     * Builds a new manager on every call rather than sharing one, and each construction starts its
     * own data fetch.
     */
    public static ProximityManager getInstance(MOCA.LibContext context) {
        return new ProximityManager(context);
    }


    /**
     * Lowest SDK level accepted by isProximityAvailable.
     */
    public static final int MIN_API_VERSION = 19;

    /**
     * Starts true. setEnabled(false) stops the driver, and start() then returns at once until the
     * flag is true again.
     */
    private boolean _enabled = true;


    /**
     * Null means not started. start() uses this to avoid creating a second driver, and stop() sets
     * it back to null.
     */
    private ProximityDriver _driver;
    /**
     * Last accepted data set. It stays null until a fetch or the local cache yields data, and the
     * getters, geofence callbacks and push handling all read it.
     */
    private ProximityData _data;
    private MOCAProximityService.EventListener _eventListener;

    private ProximityClient _proximityClient;
    /**
     * Rebuilt from the campaigns of each new data set; null until the first data is accepted.
     */
    private CampaignManager _campaignManager;
    private ActionCentral _actionCentral;
    private EventTracker _eventTracker;

    private ProfileTracker _profileTracker;
    private InternalEventListener _internalListener;

    private MOCA.LibContext _context;

    /**
     * _actionCentral and _internalListener are created before initData because updateCurrentData,
     * reached from the fetch callback, hands both on to the data and the campaign manager.
     */
    private ProximityManager(MOCA.LibContext context) {

        _context = context;
        _actionCentral = new ActionCentral(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
        _internalListener = new InternalEventListener();

        // initialize sdk data
        initData();
    }

    /**
     * Returns false with a warning when the SDK level is below MIN_API_VERSION or the device lacks
     * Bluetooth LE; for example, API 18 gives false.
     */
    public static boolean isProximityAvailable(Context c) {

        // check whether proximity is supported by the runtime environment
        if (Build.VERSION.SDK_INT < MIN_API_VERSION) {
            MLog.w("Proximity is not supported prior to API " + MIN_API_VERSION + ". Method invocation will be ignored");
            return false;
        }

        if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MLog.w("Bluetooth Low Energy stack is not available");
            return false;
        }

        return true;
    }

    /**
     * Does nothing when disabled or when MOCA is not initialized. Otherwise it schedules the sync
     * alarm and then creates the driver, but only if none exists yet.
     */
    public void start() {
        if (!_enabled) {
            return;
        }

        if (!MOCA.initialized()) {
            return;
        }

        // Start periodic sync heartbeat
        AlarmScheduler.scheduleBroadcastEvery(_context.getApplication(), MOCACoreReceiver.ACTION_SYNC, MOCAConfig.DEFAULT_DATA_FETCH_INTERVAL_MS);

        // The alarm above is scheduled before this check, so calling start() again re-schedules it
        // even while the driver runs.
        if (_driver != null) {
            // already started.
            return;
        }

        MLog.d("MOCA driver strating...");
        _driver = new MocaDriver(_context.getApplication());
        // The listener and any loaded data are attached before _driver.start().
        _driver.setEventsListener(_internalListener);
        // Data loaded before this start is handed to the new driver.
        if (_data != null) {
            _driver.update(_data);
        }
        _driver.start();
        MLog.d("MOCA driver started");

    }

    /**
     * Does nothing when no driver exists. Clearing _driver lets a later start() build a fresh one.
     */
    public void stop() {
        if (_driver != null) {
            _driver.stop();
            _driver = null;
        }
    }

    /**
     * Skipped when MOCA is not initialized. Both failure branches fall back to the client's local
     * cache and differ only in logging; if that cache is null, updateCurrentData ignores it.
     */
    public void fetchAsync() {

        if (!MOCA.initialized()) {
            MLog.w("Ignoring fetch campaign because MOCA SDK is not initialized");
            return;
        }

        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData proximityData) {
                updateCurrentData(proximityData);

            }

            @Override
            public void failure(MOCAException error) {

                if (error.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                    MLog.w("No internet. Using proximity data from local cache [KEEP]");
                    updateCurrentData(_proximityClient.getLocalData());
                } else {
                    MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", error);
                    updateCurrentData(_proximityClient.getLocalData());
                }
            }
        });

    }


    /**
     * Unlike the overload above, this one does not check MOCA.initialized. On failure the local
     * data is still applied before callback.failure receives the original error. Exceptions in the
     * failure path, including any thrown by the callback, are logged and dropped. The callback may
     * be null.
     */
    public void fetchAsync(final MOCACallback<ProximityData> callback) {
        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData proximityData) {

                updateCurrentData(proximityData);

                if (callback != null) {
                    callback.success(proximityData);
                }
            }

            @Override
            public void failure(MOCAException error) {
                try {
                    if (error.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache");
                        updateCurrentData(_proximityClient.getLocalData());
                    } else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", error);
                        updateCurrentData(_proximityClient.getLocalData());
                    }

                    if (callback != null) {
                        callback.failure(error);
                    }
                } catch (Exception e) {
                    MLog.e("Handle fetchAsync failure error", e);

                }
            }
        });
    }

    /**
     * Exposes this manager itself through the public service interface.
     */
    public MOCAProximityService getService() {
        return this;
    }

    public ActionCentral getActionCentral() {
        return _actionCentral;
    }

    @Override
    public void setEventListener(MOCAProximityService.EventListener listener) {
        _eventListener = listener;
    }

    @Override
    public MOCAProximityService.EventListener getEventListener() {
        return _eventListener;
    }

    /**
     * The action listener and filter live in ActionCentral; this setter, its getter and the filter
     * pair only delegate to it.
     */
    @Override
    public void setActionListener(MOCAProximityService.ActionListener listener) {
        _actionCentral.setCustomListener(listener);
    }


    @Override
    public MOCAProximityService.ActionListener getActionListener() {
        return _actionCentral.getCustomListener();
    }

    @Override
    public void setActionFilter(MOCAProximityService.ActionFilter filter) {
        _actionCentral.setActionFilter(filter);
    }

    @Override
    public MOCAProximityService.ActionFilter getActionFilter() {
        return _actionCentral.getActionFilter();
    }

    @Override
    public boolean getEnabled() {
        return _enabled;
    }

    /**
     * Disabling stops a running driver. Enabling only sets the flag, so the driver is not
     * recreated until start() is called again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            if (_driver != null) {
                stop();
            }
        }

        this._enabled = enabled;
    }

    @Override
    public List<MOCABeacon> getBeacons() {
        if (_data != null) {
            // Returns a copy, so changes made by the caller do not reach _data. When no data is
            // loaded, the result is an empty list.
            return new ArrayList<MOCABeacon>(_data.getBeacons());
        }

        return new LinkedList<MOCABeacon>();
    }

    @Override
    public List<MOCAPlace> getPlaces() {
        if (_data != null) {
            return new ArrayList<MOCAPlace>(_data.getPlaces());
        }

        return new LinkedList<MOCAPlace>();
    }

    public List<Experience> getExperiences() {
        if (_data != null) {
            return new ArrayList<Experience>(_data.getExperiences());
        }

        return new LinkedList<Experience>();
    }

    /**
     * Looks up the place through the data's resolver and does nothing for an unknown id or when no
     * data is loaded. It marks the place Inside and reruns the campaigns so rules that depend on
     * the place are re-evaluated.
     */
    public void onEnterGeoPlace(String placeId) {
        if (_data != null) {
            Resolver r = _data.getResolver();
            Place p = (Place) r.getPlaceById(placeId);
            if (p != null) {
                MLog.i("Enter place geofence: " + p.getName());
                p.updateState(MOCARegionState.Inside);

                if (_campaignManager != null) {
                    _campaignManager.execute();
                }
            }
        }
    }

    /**
     * Mirror of onEnterGeoPlace: it marks the place Outside, then reruns the campaigns.
     */
    public void onExitGeoPlace(String placeId) {
        if (_data != null) {
            Resolver r = _data.getResolver();
            Place p = (Place) r.getPlaceById(placeId);
            if (p != null) {
                MLog.i("Exit place geofence: " + p.getName());
                p.updateState(MOCARegionState.Outside);

                if (_campaignManager != null) {
                    _campaignManager.execute();
                }
            }
        }
    }

    /**
     * Any exception from creating the client or starting the fetch is logged and dropped, so
     * constructing the manager never fails here.
     */
    void initData() {

        try {
            _proximityClient = new ProximityClient(_context.getApplication());
            fetchAsync();
        } catch (Exception e) {
            MLog.e("InitData Failed", e);
        }
    }

    /**
     * Null data is ignored. Data equal to the current set, judged by ProximityData.equals, is also
     * ignored, so the driver, geofences and campaigns are not rebuilt for an unchanged fetch. The
     * replacement runs under the manager's lock.
     */
    void updateCurrentData(ProximityData data) {

        if (data == null) {
            MLog.w("Proximity data no yet available. [NOP]");
            return;
        }

        synchronized (this) {
            if (_data != null && _data.equals(data)) {
                MLog.d("Same data, no changes.");
                return;
            }

            this._data = data;
            // The data set reports its events to the same internal listener the driver uses.
            this._data.setListener(_internalListener);

            if (_driver != null) {
                MLog.d("Update proximity data with driver.");
                _driver.update(data);
            }

            GeoManager gm = _context.getGeoManager();
            if (gm != null) {
                // Only places that carry a geofence are sent to the GeoManager.
                gm.updateGeofences(_data.getPlacesWithGeofence());
            }


            if (data != null) {
                // A new CampaignManager is built from the new campaigns, and actions it produces
                // go to the shared ActionCentral.
                _campaignManager = new CampaignManager(data.getCampaigns());
                _campaignManager.setActionHandler(_actionCentral);
            } else {
                _campaignManager = null;
            }

            if (_eventListener != null) {
                // getBeacons() reads the _data just assigned, so the listener receives a copy of
                // the new beacon list.
                _eventListener.didLoadedBeaconsData(getBeacons());
            }
        }
    }

    /**
     * Ignored when no data is loaded. An unknown action id only logs a warning; a known action
     * goes to ActionCentral's push path.
     */
    public void handleActionFromPush(String actionId) {

        if (_data == null) {
            return;
        }

        Action action = _data.findActionById(actionId);

        if (action != null) {
            MLog.d("Handling action from push: " + actionId);
            _actionCentral.handleActionFromPush(action);
        } else {
            MLog.w("Action from push not found: " + actionId);
        }
    }


    /**
     * Registered on both the driver and each data set. Each event is forwarded to the app's
     * EventListener when one is set, and enter and exit events are tracked even when no app
     * listener exists.
     */
    private class InternalEventListener implements ProximityEventListener {

        @Override
        public void onRunCampaign() {
            if (_campaignManager != null) {
                _campaignManager.execute();
            }
        }

        @Override
        public void didEnterRange(MOCABeacon beacon, MOCAProximity prox) {

            if (_eventListener != null) {
                _eventListener.didEnterRange(beacon, prox);
            }

            _eventTracker.trackProximity("enter", beacon, prox);
            _profileTracker.trackEnterBeacon(beacon.getId());
        }

        @Override
        public void didExitRange(final MOCABeacon beacon) {

            if (_eventListener != null) {
                _eventListener.didExitRange(beacon);
            }

            _eventTracker.trackProximity("exit", beacon);
            _profileTracker.trackExitBeacon(beacon.getId());
        }

        @Override
        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {

            if (_eventListener != null) {
                _eventListener.didBeaconProximityChange(beacon, prevProximity, curProximity);
            }

        }

        @Override
        public void didBeginSighting(MOCABeacon beacon) {
            _profileTracker.trackBeginBeaconSighting(beacon.getId());
        }

        @Override
        public void didEndSighting(MOCABeacon beacon, double dwellTimeSec) {
            // Sightings shorter than 3 seconds are not tracked.
            final double MIN_SIGHTING_DWELL_TIME_SEC = 3.0;

            // For example, a dwell of 2.9 seconds records nothing, while 3.0 seconds records the
            // sighting in both trackers.
            if (dwellTimeSec >= MIN_SIGHTING_DWELL_TIME_SEC) {
                _eventTracker.trackEndProximitySighting(beacon, dwellTimeSec);
                _profileTracker.trackEndBeaconSighting(beacon.getId(), dwellTimeSec);
            }
        }


        @Override
        public void didEnterPlace(MOCAPlace place) {
            if (_eventListener != null) {
                _eventListener.didEnterPlace(place);
            }

            _profileTracker.trackEnterPlace(place.getId());
            _eventTracker.trackProximity("enter", place);
        }


        @Override
        public void didExitPlace(MOCAPlace place) {

            if (_eventListener != null) {
                _eventListener.didExitPlace(place);
            }

            _profileTracker.trackExitPlace(place.getId());
            _eventTracker.trackProximity("exit", place);
        }

        @Override
        public void didEnterZone(MOCAZone zone) {

            if (_eventListener != null) {
                _eventListener.didEnterZone(zone);
            }

            _profileTracker.trackEnterZone(zone.getId());
            _eventTracker.trackProximity("enter", zone);
        }


        @Override
        public void didExitZone(MOCAZone zone) {

            if (_eventListener != null) {
                _eventListener.didExitZone(zone);
            }

            _profileTracker.trackExitZone(zone.getId());
            _eventTracker.trackProximity("exit", zone);
        }


        @Override
        public boolean handleCustomTrigger(String route) {
            if (_eventListener != null) {
                return _eventListener.handleCustomTrigger(route);
            } else {
                return false;
            }
        }

        @Override
        public void didLoadedBeaconsData(List<MOCABeacon> beacons) {

            if (_eventListener != null) {
                _eventListener.didLoadedBeaconsData(beacons);
            }

        }
    }
}
