/*
 * Proximity driver that turns NAO beacon-zone proximity changes into MOCA beacon state updates.
 * start() registers with the NaoMicroServiceProvider singleton and binds the service, and the
 * provider's callbacks then move the driver from Starting to Started or Error; stop() unbinds.
 * update() keeps a map of NAO beacons built from the latest ProximityData and keyed by lowercased
 * code, and onProximityChangeWithZone looks zone names up in it. When a matched beacon's state
 * changes, the events listener is asked to run campaigns. The map and proximity data are read and
 * replaced under the driver's monitor.
 */
package com.dortaro.moca.drivers.nao;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.MLog;
import com.polestar.naomicroservice.enums.NRProximityEnum;
import com.polestar.naomicroservice.enums.NaoZoneTypeEnum;
import com.polestar.naomicroservice.models.NaoAlert;
import com.polestar.naomicroservice.models.NaoZone;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilizes the NAO micro-service as driver, which reports
 * proximity.
 */
public class NaoDriver implements ProximityDriver, INaoMicroServiceProvider {

    /**
     * Starting and Stopping last until the provider's onServiceStarted or onServiceStopped
     * callback arrives.
     */
    private enum State {
        Starting,
        Started,
        Stopping,
        Stopped,
        Error
    }

    private Context _context;
    private ProximityEventListener _listener;
    /**
     * Only Started makes isRunning true; Error lets a later startDriver call try again.
     */
    private State _state = State.Stopped;
    private String _naoKey;
    private boolean _started = false;
    private ProximityData _proximityData;
    /**
     * Keyed by lowercased beacon code; buildMap replaces the whole map and never modifies it in
     * place.
     */
    private Map<String, Beacon> _zoneMap;

    public NaoDriver(Context context, String naoKey) {
        _context = context;
        _naoKey = naoKey;
        _zoneMap = new HashMap<>();
    }

    @Override
    public void start() {
        // Throws instead of returning quietly, so a caller cannot start the driver before MOCA is
        // initialized.
        if (!MOCA.initialized()) {
            throw new RuntimeException("Cannot start NaoDriver because MOCA SDK is not initialized");
        }
        _started =true;

        startDriver();
    }

    @Override
    public void stop() {
        _started =false;
        stopDriver();
    }

    @Override
    public boolean isRunning() {
        return _state == State.Started;
    }

    @Override
    public void update(ProximityData data) {
        // Only identical non-null data is skipped; null data always rebuilds, which leaves the map
        // empty.
        synchronized (this) {
            if (data != null && data.equals(_proximityData)) {
                // No update required
                return;
            }
            buildMap(data);
        }
    }

    @Override
    public ProximityEventListener getEventsListener() {
        return _listener;    }

    @Override
    public void setEventsListener(ProximityEventListener listener) {
        _listener = listener;
    }

    /**
     * Keeps only NAO beacons that have a code. A beacon coded "Lobby" is stored under "lobby", so
     * a zone named "LOBBY" finds it. Two codes that differ only in case share one key, and the
     * later beacon wins.
     */
    private void buildMap(ProximityData data) {
        Map<String, Beacon> map = new HashMap<>();
        if (data != null) {
            for(Beacon b : data.getBeacons()) {
                if (b.isNaoBeacon() && (b.getCode() != null)) {
                    // the beacon code is matched against the NAO zone name (case-insensitive)
                    map.put(b.getCode().toLowerCase(), b);
                }
            }
        }
        _proximityData = data;
        _zoneMap = map;
        MLog.d("Nº nao-zones: "+_zoneMap.size());
    }

    // calls event listener
    private void runCampaigns() {
        if (_listener != null) {
            _listener.onRunCampaign();
        }
    }

    /**
     * Returns early while Starting or Started, so repeated start calls do not register twice. A
     * null provider sets Error. The listener and key are registered before connect because the
     * provider reads the key when the binding completes.
     */
    private void startDriver() {
        if (_state == State.Starting) {
            return;
        } else if (_state == State.Started) {
            return;
        }

        MLog.d("register to the nao micro service");
        NaoMicroServiceProvider provider = NaoMicroServiceProvider.instance();
        if (provider == null) {
            _state = State.Error;
            MLog.e("NAO micro driver error. Provider not available.");
            return;
        }
        provider.registerServiceListener(this, _naoKey);
        provider.connect(_context);

        _state = State.Starting;
        MLog.i("NAO micro driver starting (key="+_naoKey+")...");
    }

    /**
     * Returns early while Stopping or Stopped. From Starting, Started or Error it stops alert
     * watching, unbinds, and stays in Stopping until onServiceStopped arrives.
     */
    private void stopDriver() {
        if (_state == State.Stopping) {
            return;
        } else if (_state == State.Stopped) {
            return;
        }
        // unregister from the Nao microservice
        NaoMicroServiceProvider provider = NaoMicroServiceProvider.instance();
        provider.stopWatchingForAllAlerts();
        provider.disconnect(_context);

        _state = State.Stopping;
        MLog.i("NAO micro driver stopping...");
    }


    /*
        NAO micro service callbacks
     */

    @Override
    public void onServiceStarted() {
        // Watching is requested here because the provider already holds a service connection when
        // this callback arrives; called before that, it would only log an error.
        NaoMicroServiceProvider.instance().watchforAllAlerts();
        _state = State.Started;
        MLog.i("NAO micro driver started");
    }

    @Override
    public void onServiceStopped() {
        _state = State.Stopped;
        MLog.i("NAO micro driver stopped");
    }

    @Override
    public void onServiceFailed(String error) {
        // Error ends the Starting or Started phase: isRunning reports false, and a later start
        // retries the registration.
        _state = State.Error;
        MLog.e("NAO micro driver error %s", error);

    }

    // alerts are only logged
    @Override
    public void onFireNaoAlert(NaoAlert naoAlert) {
        if (naoAlert != null) {
            MLog.d("NaoAlert : "+naoAlert.getName());
        }
    }

    // proximity changes of beacon zones update the matching beacon state

    @Override
    public void onProximityChangeWithZone(NaoZone naoZone) {
        // Zone events that arrive while MOCA is uninitialized are dropped, and zones of any type
        // other than BeaconZone are ignored.
        if (!MOCA.initialized()) {
            MLog.v("NaoZoneProximityChange received when MOCA SDK was not initialized!. Ignoring. ");
            return;
        }
        if ( (naoZone != null) && (naoZone.getType()==NaoZoneTypeEnum.BeaconZone) ) {
            MLog.d("NaoZoneProximityChange: zone %s, proximity %s"
                    ,naoZone.getName()
                    ,NRProximityEnum.proximityString(naoZone.getProximity())
                    );

            boolean fChanged = false;
            synchronized (this) {
                Beacon b = findBeaconForNaoZone(naoZone);
                if (b!=null) {
                    MLog.d("NaoZoneProximityChange: ZONE %s", naoZone.getName());
                    // The NAO zone carries only a proximity, so accuracy is fixed at 1.0 and rssi
                    // at -1.
                    BeaconState newState = new BeaconState();
                    newState.setAccuracy(1.0);
                    newState.setProximity(naoProximityToMocaProximity(naoZone.getProximity()));
                    newState.setRssi(-1);
                    // updateState reports whether the beacon's state actually changed; campaigns
                    // run only in that case.
                    fChanged = b.updateState(newState);
                }
            }
            // Called after leaving the synchronized block, so the listener runs without holding
            // the driver's lock.
            if (fChanged) {
                runCampaigns();
            }
        }
    }

    private Beacon findBeaconForNaoZone(NaoZone zone) {
        if (zone==null) {
            return null;
        }
        String zoneName = zone.getName();
        if (zoneName==null) {
            return null;
        }
        return _zoneMap.get(zoneName.toLowerCase());
    }

    /**
     * NAO proximity values other than far, near and immediate become Unknown.
     */
    private static MOCAProximity naoProximityToMocaProximity(NRProximityEnum prox) {
        switch (prox) {
            case NRProximityFar:         return MOCAProximity.Far;
            case NRProximityNear:        return MOCAProximity.Near;
            case NRProximityImmediate:   return MOCAProximity.Immediate;
            default:                     return MOCAProximity.Unknown;
        }
    }
}
