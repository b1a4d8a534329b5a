/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: the beacon manager. The radio is the device's part: the
 * beacons "in the air" are those of the BeaconSimulator set here, and every scan period the
 * manager matches them to the monitored and ranged regions and tells the notifiers.
 */
package com.dortaro.moca.drivers.alt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dortaro.moca.drivers.alt.service.BeaconService;
import com.dortaro.moca.drivers.alt.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static BeaconManager _instance;
    private static BeaconSimulator _simulator;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Map<BeaconConsumer, ServiceConnection> _consumers = new HashMap<>();
    private final Set<Region> _monitored = new LinkedHashSet<>();
    private final Set<Region> _ranged = new LinkedHashSet<>();
    private final Set<Region> _inside = new HashSet<>();
    private MonitorNotifier _monitorNotifier;
    private RangeNotifier _rangeNotifier;
    private long _foregroundScanPeriod = 1100;

    private final Runnable _scanCycle = new Runnable() {
        @Override
        public void run() {
            scan();
            _handler.postDelayed(this, _foregroundScanPeriod);
        }
    };

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (_instance == null)
            _instance = new BeaconManager();
        return _instance;
    }

    /**
     * Puts the simulator's beacons in the air; null leaves the air empty.
     */
    public static void setBeaconSimulator(BeaconSimulator simulator) {
        _simulator = simulator;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        _monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        _rangeNotifier = notifier;
    }

    public void setForegroundScanPeriod(long ms) {
        _foregroundScanPeriod = ms;
    }

    /**
     * The stand-in has no background mode: it always scans at the foreground period.
     */
    public void setBackgroundScanPeriod(long ms) {
    }

    public void setBackgroundBetweenScanPeriod(long ms) {
    }

    /**
     * Binds the consumer to the beacon service; once connected the consumer is called back and
     * scanning starts.
     */
    public void bind(final BeaconConsumer consumer) {
        if (_consumers.containsKey(consumer))
            return;
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (!_consumers.containsKey(consumer))
                    return;
                consumer.onBeaconServiceConnect();
                _handler.removeCallbacks(_scanCycle);
                _handler.postDelayed(_scanCycle, _foregroundScanPeriod);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        _consumers.put(consumer, connection);
        consumer.bindService(new Intent(consumer.getApplicationContext(), BeaconService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(BeaconConsumer consumer) {
        ServiceConnection connection = _consumers.remove(consumer);
        if (connection != null)
            consumer.unbindService(connection);
        if (_consumers.isEmpty())
            _handler.removeCallbacks(_scanCycle);
    }

    public void unbindAll() {
        for (BeaconConsumer consumer : new ArrayList<>(_consumers.keySet())) {
            unbind(consumer);
        }
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        _monitored.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        _monitored.remove(region);
        _inside.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        _ranged.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        _ranged.remove(region);
    }

    public Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(_monitored);
    }

    /**
     * One scan cycle: a monitored region is entered when one of its beacons is in the air and
     * exited when none is; each ranged region gets the beacons seen in it.
     */
    void scan() {
        List<Beacon> air = _simulator != null ? _simulator.getBeacons() : new ArrayList<Beacon>();
        for (Region region : new ArrayList<>(_monitored)) {
            boolean seen = !inRegion(air, region).isEmpty();
            if (seen != _inside.contains(region) && _monitorNotifier != null) {
                if (seen) {
                    _inside.add(region);
                    _monitorNotifier.didEnterRegion(region);
                } else {
                    _inside.remove(region);
                    _monitorNotifier.didExitRegion(region);
                }
                _monitorNotifier.didDetermineStateForRegion(seen ? MonitorNotifier.INSIDE
                        : MonitorNotifier.OUTSIDE, region);
            }
        }
        for (Region region : new ArrayList<>(_ranged)) {
            if (_rangeNotifier != null)
                _rangeNotifier.didRangeBeaconsInRegion(inRegion(air, region), region);
        }
    }

    private static List<Beacon> inRegion(List<Beacon> air, Region region) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : air) {
            if (region.matchesBeacon(beacon))
                result.add(beacon);
        }
        return result;
    }
}
