/*
 * Connects the beacon manager to the proximity layer: it turns the beacons in the current
 * ProximityData into monitored and ranged regions, and forwards enter, exit and ranging callbacks
 * to the matching BeaconRegion. Starting takes two steps. start() marks the driver started and
 * binds to the beacon service, and only when the service connects does completeStartDriver build
 * the region maps, drop stale monitored regions and set _isRunning. update() swaps in new data,
 * stopping and restarting a running driver around the swap. When a region event is handled, the
 * events listener is asked to run campaigns.
 */
package com.dortaro.moca.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.drivers.alt.Beacon;
import com.dortaro.moca.drivers.alt.BeaconConsumer;
import com.dortaro.moca.drivers.alt.BeaconManager;
import com.dortaro.moca.drivers.alt.Identifier;
import com.dortaro.moca.drivers.alt.RangeNotifier;
import com.dortaro.moca.drivers.alt.Region;
import com.dortaro.moca.drivers.alt.powersave.BackgroundPowerSaver;
import com.dortaro.moca.drivers.alt.service.BeaconService;
import com.dortaro.moca.drivers.alt.startup.BootstrapNotifier;
import com.dortaro.moca.drivers.alt.startup.RegionBootstrap;
import com.dortaro.moca.proximity.BeaconRegion;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Beacon-driver
 */

public class MocaDriver implements ProximityDriver,
		BootstrapNotifier, RangeNotifier, BeaconConsumer {

	private ProximityEventListener _listener;
	/**
	 * Set by start() and cleared by stop(); startDriver, completeStartDriver and stopDriver do
	 * nothing while it is false.
	 */
	private boolean _started = false;
	/**
	 * True only from the end of completeStartDriver until stopDriver stops the regions, not while
	 * the service connection is still pending.
	 */
	private boolean _isRunning = false;
	/**
	 * Set by update() so the next start and stop log a restart instead; completeStartDriver resets
	 * it.
	 */
	private boolean _isRestart = false;
	private Context _context;
	private BeaconManager _beaconManager;
	private BackgroundPowerSaver _bgPowerSaver;
	private RegionBootstrap _regionBootstrap;

	private ProximityData _proximityData;
	/**
	 * Both maps are rebuilt by setupBeaconRegions and share keys: each beacon's id, used as the
	 * Region unique id.
	 */
	private Map<String, BeaconRegion> _beaconRegions;
	private Map<String, Region> _regionsMap;

	public MocaDriver(Context context) {
		_context = context;
		// Registers this driver as both range and monitor notifier on the application-wide manager
		// before any bind happens.
		_beaconManager = BeaconManager.getInstanceForApplication(context);
		_beaconManager.setRangeNotifier(this);
		_beaconManager.setMonitorNotifier(this);
		_bgPowerSaver = new BackgroundPowerSaver(_context);
	}

	// ProximityDriver
	@Override
	public void start() {
		_started = true;
		try {
			startDriver();
		} catch (RemoteException e) {
			throw new RuntimeException("Start driver failed", e);
		}
	}

	@Override
	public void stop() {
		try {
			stopDriver();
			// Cleared only after stopDriver returns, so a failed stop leaves the driver marked
			// started.
			_started = false;
		} catch (RemoteException e) {
			throw new RuntimeException("Stop driver failed", e);
		}
	}

	@Override
	public boolean isRunning() {
		return _isRunning;
	}

	@Override
	public void update(ProximityData data) {
		try {
			synchronized (this) {
				if (data != null) {
					// Equal data is ignored, avoiding a needless unbind and rebind.
					if (data.equals(_proximityData)) {
						return;
					}
					// The running state is captured before stopDriver clears it, so only a driver
					// that was running is restarted with the new data.
					final boolean fRunning = _isRunning;
					_isRestart = true;
					if (fRunning) {
						stopDriver();
					}

					_proximityData = data;
					_proximityData.setListener(_listener);

					if (fRunning) {
						startDriver();
					}
				} else {
					// Null data stops the driver and forgets the data, so the next
					// completeStartDriver builds empty region maps.
					stopDriver();

					_proximityData = null;
				}
			}
		} catch (RemoteException e) {
			throw new RuntimeException("Update driver data failed", e);
		}
	}

	@Override
	public ProximityEventListener getEventsListener() {
		return _listener;
	}

	@Override
	public void setEventsListener(ProximityEventListener listener) {
		_listener = listener;
	}

	/**
	 * Returns null for a null region or before the first setupBeaconRegions, so callbacks arriving
	 * then are ignored; otherwise looks up by the region unique id, which is the beacon id.
	 */
	private BeaconRegion getMocaRegion(Region region) {
		if (region == null)
			return null;

		String mocaRegionId = region.getUniqueId();
		if (_beaconRegions == null)
			return null;

		return _beaconRegions.get(mocaRegionId);
	}

	private BeaconState[] getBeaconStates(Collection<Beacon> list) {
		// Zero beacons return the shared EMPTY array instead of allocating.
		if (list.size() == 0)
			return EMPTY;

		final BeaconState[] result = new BeaconState[list.size()];
		int i = 0;
		for (Beacon b : list) {
			result[i++] = getBeaconState(b);
		}
		return result;
	}

	private static final BeaconState EMPTY[] = new BeaconState[0];

	// convert altbeacon to mocabeacon
	private static BeaconState getBeaconState(Beacon b) {
		BeaconState bs = new BeaconState();
		StringBuffer sb = new StringBuffer();
		// The key joins every identifier, lowercased, each followed by a semicolon, with null
		// identifiers left empty; identifiers A, 1 and 2 give a;1;2;.
		for (Identifier identifier : b.getIdentifiers()) {
			if (identifier != null) {
				sb.append(identifier.toString().toLowerCase());
			}
			sb.append(";");
		}
		bs.setKey(sb.toString());
		Double distanceMeters = b.getDistance();
		// The raw distance is also stored as the accuracy.
		bs.setAccuracy(b.getDistance());
		bs.setProximity(getProximityByDistance(distanceMeters));
		bs.setRssi(b.getRssi());
		return bs;
	}

	// convert altbeacon to mocaproximity
	private static MOCAProximity getProximityByDistance(double meters) {
		// Negative distance means unknown; otherwise 0.3 m gives Immediate, 4 m gives Near and 12
		// m gives Far, with exactly 0.5 and 10 falling in the nearer band.
		if (meters < 0)
			return MOCAProximity.Unknown;
		if (meters <= 0.5)
			return MOCAProximity.Immediate;
		if (meters <= 10)
			return MOCAProximity.Near;
		return MOCAProximity.Far;
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> list, Region region) {
		BeaconRegion beaconRegion = getMocaRegion(region);
		if (beaconRegion != null) {
			BeaconState[] states = getBeaconStates(list);
			// The campaign listener is triggered only when didRangeBeacons returns true.
			if (beaconRegion.didRangeBeacons(states)) {
				didHandleEvent();
			}
		}

	}

	// Base context-functions of MOCA-library
	@Override
	public Context getApplicationContext() {
		return _context;
	}

	// monitor notifier implementation
	@Override
	public void didEnterRegion(Region region) {
		BeaconRegion beaconRegion = getMocaRegion(region);
		if (beaconRegion != null) {
			beaconRegion.didEnterRegion();
			didHandleEvent();
		}
	}

	@Override
	public void didExitRegion(Region region) {
		BeaconRegion beaconRegion = getMocaRegion(region);
		if (beaconRegion != null) {
			beaconRegion.didExitRegion();
			didHandleEvent();
		}
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}

	void didHandleEvent() {
		// Campaigns run only once MOCA is initialized and a listener is set; otherwise the event
		// is dropped after the BeaconRegion has already recorded it.
		if (MOCA.initialized() && _listener != null)
			_listener.onRunCampaign();
	}

	// beacon handler
	@Override
	public void onBeaconServiceConnect() {
		// Second step of starting: the bind requested in startDriver ends here once the beacon
		// service connects.
		completeStartDriver();
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		if (connection != null) {
			MLog.i("ALTDriver. unbindService. ServiceConnection "
					+ connection.toString());
			// Binding and unbinding both go through the application context, so a connection bound
			// here is released on the same context.
			_context.getApplicationContext().unbindService(connection);
		}
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection,
			int mode) {
		MLog.i("ALTDriver. bindService. ServiceConnection "
				+ connection.toString());
		return _context.getApplicationContext().bindService(intent, connection,
				mode);
	}

	void startDriver() throws RemoteException {
		synchronized (this) {
			if (!_started)
				return;

			if (_isRunning)
				return;

			// bind returns before the service connects; region setup waits for
			// onBeaconServiceConnect, and the scan periods below are set on the manager in the
			// meantime.
			_beaconManager.bind(this);
			_beaconManager.setForegroundScanPeriod(1250);
			_beaconManager.setBackgroundBetweenScanPeriod(60000);
			_beaconManager.setBackgroundScanPeriod(1500);
		}
	}

	void completeStartDriver() {
		synchronized (this) {
			if (!_started)
				return;

			if (_isRunning)
				return;

			if (_isRestart) {
				MLog.i("Restart proximity driver");
				_isRestart = false;
			} else {
				MLog.i("Start proximity driver");
			}

			// Regions are rebuilt from the current _proximityData, then any region the manager
			// still monitors but which is not among them is stopped, and only then are the new
			// ones started.
			setupBeaconRegions();

			removeMonitoredRegionsExcept(_regionsMap);

			try {
				startMonitoringBeaconRegions();
			} catch (RemoteException e) {
				MLog.wtf("Start monitoring beacon regions failed", e);
				// A monitoring failure is logged and rethrown, leaving _isRunning false.
				throw new RuntimeException(
						"Start monitoring beacon regions failed", e);
			}

			_isRunning = true;

		}
	}

	void stopDriver() throws RemoteException {
		synchronized (this) {
			if (!_started)
				return;

			// A start still waiting for the beacon service connection is undone by unbinding.
			if (!_isRunning) {
				_beaconManager.unbind(this);
				return;
			}

			if (!_isRestart) {
				MLog.i("Stop proximity driver");
			}

			// Regions are stopped while the maps still hold them, since the stop loop iterates
			// _regionsMap; the maps are emptied afterwards.
			stopMonitoringAndRangingBeaconRegions();

			deleteRegions();

			_beaconManager.unbind(this);

			_isRunning = false;

			// Beyond unbinding this consumer, the whole beacon service is shut down.
			forceShutdownService();
		}
	}

	void forceShutdownService() {

		try {
			MLog.i("Stopping beacon service");

			// Errors here are only logged, so stopDriver completes even if the service is already
			// gone.
			_beaconManager.unbindAll();

			_context.stopService(new Intent(_context, BeaconService.class));
		} catch (Exception e) {
			MLog.w("Shutdown beacon service failed", e);
		}
	}

	private void setupBeaconRegions() {
		// Fresh maps each time; duplicate beacon ids keep only the last beacon in both maps.
		_beaconRegions = new HashMap<String, BeaconRegion>();
		_regionsMap = new HashMap<String, Region>();

		if (_proximityData != null && _proximityData.getBeacons() != null) {
			final List<com.dortaro.moca.proximity.Beacon> beacons = _proximityData.getBeacons();

			for (com.dortaro.moca.proximity.Beacon b : beacons) {
				Region region = createRegionForBeacon(b);
				_regionsMap.put(region.getUniqueId(), region);

				BeaconRegion beaconRegion = new BeaconRegion(
						region.getUniqueId(), b);

				_beaconRegions.put(region.getUniqueId(), beaconRegion);
			}
		}
	}

	/**
	 * Remove track-regions except current campaign-regions.
	 * 
	 * @param regions
	 *            current campaign regions
	 */
	void removeMonitoredRegionsExcept(Map<String, Region> regions) {
		final Collection<Region> monitored = _beaconManager
				.getMonitoredRegions();
		if (monitored != null) {
			for (Region r : monitored) {
				// Each stop call swallows its own exception so one failing region does not prevent
				// removing the rest.
				if (!regions.containsKey(r.getUniqueId())) {
					try {
						_beaconManager.stopRangingBeaconsInRegion(r);
					} catch (Exception e) {
					}

					try {
						_beaconManager.stopMonitoringBeaconsInRegion(r);
					} catch (Exception e) {
					}

					MLog.d("REMOVED MONITORED REGION: " + r.getUniqueId());
				}
			}
		}
	}

	void startMonitoringBeaconRegions() throws RemoteException {
		if (_regionsMap == null)
			return;
		for (Region region : _regionsMap.values()) {
			MLog.d("Start monitoring beacon-region " + region.getUniqueId());
			// start beacon monitoring task on BeaconService
			_beaconManager.startMonitoringBeaconsInRegion(region);
			_beaconManager.startRangingBeaconsInRegion(region);

			// Each BeaconRegion is told ranging has started after its region is registered for
			// monitoring and ranging.
			BeaconRegion br = getMocaRegion(region);
			if (br != null) {
				br.didStartRanging();
			}
		}
	}

	void deleteRegions() {
		_regionsMap.clear();
		_beaconRegions.clear();
	}

	void stopMonitoringAndRangingBeaconRegions() throws RemoteException {
		if (_regionsMap == null)
			return;
		for (Region region : _regionsMap.values()) {
			MLog.v("Stop monitoring beacon-region " + region.getUniqueId());
			_beaconManager.stopRangingBeaconsInRegion(region);

			_beaconManager.stopMonitoringBeaconsInRegion(region);

			BeaconRegion br = getMocaRegion(region);
			if (br != null) {
				br.didStopRanging();
			}
		}

		// Any region bootstrap is closed and dropped here too.
		if (_regionBootstrap != null) {
			_regionBootstrap.close();
			_regionBootstrap = null;
		}

		this._regionsMap.clear();
		_beaconRegions.clear();
	}

	private static Region createRegionForBeacon(com.dortaro.moca.proximity.Beacon beacon) {
		int major = beacon.getMajor();
		// A negative major or minor is shifted up by 65536, e.g. -1 becomes 65535 and -32768
		// becomes 32768, matching how a signed 16-bit value maps to unsigned.
		if (major < 0)
			major += 65536;
		int minor = beacon.getMinor();
		if (minor < 0)
			minor += 65536;
		// The region id is the beacon id, which is the key getMocaRegion later uses.
		return new Region(beacon.getId(), Identifier.parse(beacon
				.getProximityUUID().toString()), Identifier.fromInt(major),
				Identifier.fromInt(minor));
	}
}
