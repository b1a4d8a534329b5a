package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;

import java.io.PrintStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a MOCA Beacon
 */
public class Beacon implements MOCABeacon {
	/**
	 * The minimum change in accuracy that will trigger an update event.
	 */
	static final double MIN_ACCURACY_CHANGE_METERS = 0.1;

	/* Durable properties */
	private String _id;
	/** user defined friendly name for this beacon into the MOCA console */
	private String _name;
	private String _code;
	private UUID _proximityUUID;
	private int _major;
	private int _minor;
	private String _provider;
	/** binding to parent zone */
	private Zone _zone;
	private long _createdAt;

	/** computed every time the beacon is modified */
	private String _key;
	/** configuration settings for this beacon */
	private BeaconSettings _settings;

	/* Computed at runtime */
	private MOCARegionState _state;

	/** indicates if there's a transaction running */
	private boolean _pendingUpdate;

	/** current proximity */
	private MOCAProximity _proximity = MOCAProximity.Unknown;
	/**
	 * The previous values are overwritten on every internalSetState call. They hold the state
	 * before the latest update, not before the latest proximity change.
	 */
	private MOCAProximity _prevProximity = MOCAProximity.Unknown;
	/** current accuracy in meters */
	private double _accuracy = -1;
	private double _prevAccuracy = -1;
	/**
	 * -1 means no signal reading, as after a reset to Unknown.
	 */
	private int _rssi = -1;
	/** when not null is the datetime of the transition from a distance (far, unknown) to close (near, immediate) proximity */
	private Long _sightingStartedAt;
	private ProximityEventListener _listener;

	// - beacon properties and methods
	public String getId() { return _id; }
	public String getCode() { return _code; }
	public UUID getProximityUUID() { return _proximityUUID; }
	public int getMajor() { return _major; }
	public int getMinor() { return _minor; }
	public String getName() { return _name; }
	public MOCAZone getZone() { return _zone; }
	public MOCAPlace getPlace() { return _zone != null ? _zone.getPlace() : null; }
	public String getZoneId() { return _zone != null ? _zone.getId() : null; }
	public String getPlaceId() { return _zone != null ? _zone.getPlace().getId() : null; }

	public MOCARegionState getState() { return _state; }
	public MOCAProximity getProximity() { return _proximity; }
	public MOCAProximity getPreviousProximity() { return _prevProximity; }
	public double getAccuracy() { return _accuracy; }
	public int getRssi() { return _rssi; }
	public double getPreviousAccuracy() { return _prevAccuracy; }

	/**
	 * Return true if the reporting proximity is Immediate or Near (user is near a beacon)
	 */
	public boolean isSighting() { return _proximity == MOCAProximity.Immediate || _proximity == MOCAProximity.Near; }

	/**
	 * Return the number of seconds elapsed since the beginning of the eyesight
	 */
	public double getDwellTimeSeconds() {
		// Dwell time is 0 when not in a sighting. For example, a start 4500 ms ago gives 4.5.
		if (isSighting() && _sightingStartedAt != null) {
			return (System.currentTimeMillis() - _sightingStartedAt) / 1000.0;
		}
		return 0.0;
	}

	public void setListener(ProximityEventListener listener) {
		_listener = listener;
	}

	protected void setZone(Zone zone) { _zone = zone; }

	/**
	 * Beacon batch updates
	 */
	public void beginUpdate() { _pendingUpdate = true; }

	/**
	 * Apply the state transition representing the given raw ranged beacon state
	 * @param beaconState the BeaconState value to be applied to this Beacon instance
	 * @return true if the proximity changed or the accuracy changed noticeably
	 */
	public boolean updateState(BeaconState beaconState) {
		// Clearing the flag first means a beacon updated within a batch is not reset by endUpdate.
		_pendingUpdate = false;

		MOCAProximity prevProx = _proximity;
		// A null state means the beacon was not heard: Unknown proximity with accuracy -1.
		MOCAProximity newProx = (beaconState != null ? beaconState.getProximity() : MOCAProximity.Unknown);

		double newAcc = (beaconState != null ? beaconState.getAccuracy() : -1);

		// Such a reading is handled, and stored, as not heard.
		if (newProx != MOCAProximity.Unknown && newAcc < 0) {
			MLog.w("Proximity warning: accuracy %.2f is negative for proximity %s", newAcc, newProx.toString());
			// correct possible error conditions
			newProx = MOCAProximity.Unknown;
			beaconState = null;
		}

		// Any proximity change returns true, whatever the accuracy did.
		if (prevProx != newProx) {
			internalSetState(beaconState);
			transitionProximityFrom(prevProx, newProx);
			return true;
		}
		else {
			// prevAcc must be read before internalSetState overwrites _accuracy.
			double prevAcc = _accuracy;
			internalSetState(beaconState);
			if (newProx != MOCAProximity.Unknown) {
				// A move of more than 0.1 m counts. 1.20 to 1.35 m does, 1.20 to 1.25 m does not.
				// Accuracy changes are never reported while Unknown.
				if (Math.abs(newAcc - prevAcc) > MIN_ACCURACY_CHANGE_METERS) {
					transitionAccuracy(newProx, prevAcc, newAcc);
					return true;
				}
			}
			return false;
		}
	}

	private void transitionProximityFrom(MOCAProximity fromProximity, MOCAProximity toProximity) {
		// sight begins
		if (toProximity == MOCAProximity.Near || toProximity == MOCAProximity.Immediate) {
			// A sighting starts only when coming from Unknown or Far. Near to Immediate keeps the
			// original start time.
			if (fromProximity == MOCAProximity.Unknown || fromProximity == MOCAProximity.Far) {
				// begins counting
				_sightingStartedAt = System.currentTimeMillis();
				if (_listener != null) {
					_listener.didBeginSighting(this);
				}
			}
		}
		else {
			// Any move to Far or Unknown clears the start time. didEndSighting fires only if a
			// sighting had begun. Sighting events always fire before range events.
			if (_sightingStartedAt != null && _listener != null) {
				_listener.didEndSighting(this, (System.currentTimeMillis() - _sightingStartedAt) / 1000.0);
			}
			_sightingStartedAt = null;
		}

		// Unknown to known counts as entering range, known to Unknown as exiting. Only a change
		// between two known values is a proximity change. Unknown to Unknown never reaches here.
		if (fromProximity == MOCAProximity.Unknown && toProximity != MOCAProximity.Unknown) {
			// Enter range
			_state = MOCARegionState.Inside;
			if (_listener != null) {
				_listener.didEnterRange(this, toProximity);
			}
			if (_zone != null) {
				_zone.didEnterBeacon();
			}
		}
		else if (fromProximity != MOCAProximity.Unknown && toProximity == MOCAProximity.Unknown) {
			// Exit range
			_state = MOCARegionState.Outside;
			if (_listener != null) {
				_listener.didExitRange(this);
			}
			if (_zone != null) {
				_zone.didExitBeacon();
			}
		}
		else if (toProximity != MOCAProximity.Unknown) {
			if (_listener != null) {
				_listener.didBeaconProximityChange(this, fromProximity, toProximity);
			}
		}
	}

	private void transitionAccuracy(MOCAProximity newProx, double prevAcc, double newAcc) {
	}

	/**
	 * Values from newState are stored as given; a null state stores Unknown.
	 */
	void internalSetState(BeaconState newState) {
		_prevProximity = _proximity;
		_prevAccuracy = _accuracy;
		if (newState != null) {
			_proximity = newState.getProximity();
			_accuracy = newState.getAccuracy();
			_rssi = newState.getRssi();
		}
		else {
			_proximity = MOCAProximity.Unknown;
			_accuracy = -1;
			_rssi = -1;
		}
	}

	public void endUpdate() {
		// The beacon is reset to Unknown only if updateState was not called since beginUpdate.
		if (_pendingUpdate) {
			updateState(null);
		}
	}

	/**
	 * beaconId, createdAt, config, config.uuid and config.name are required, and getString/getLong
	 * throw JSONException when they are missing. major and minor default to -1.
	 */
	public static Beacon fromJson(JSONObject json, Resolver parent) throws JSONException {
		Beacon b = new Beacon();
		b.setId(json.getString("beaconId"));
		b.setCreatedAt(json.getLong("createdAt"));

		String zoneId = json.optString("zoneId");
		Zone zone = (Zone) parent.getZoneById(zoneId);
		if (zone != null) zone.addBeacon(b);

		JSONObject cfgObj = json.getJSONObject("config");
		// The UUID must be set before major and minor, because each of those setters rebuilds the
		// key from _proximityUUID.
		b.setProximityUUID(cfgObj.getString("uuid"));
		b.setName(cfgObj.getString("name"));
		b.setCode(cfgObj.optString("code"));
		b.setMajor(cfgObj.optInt("major", -1));
		b.setMinor(cfgObj.optInt("minor", -1));
		b.setProvider(cfgObj.optString("provider"));

		JSONObject settingsObj = json.optJSONObject("settings");
		if (settingsObj != null) {
			b.setSettings(BeaconSettings.fromJson(settingsObj));
		}

		return b;
	}

	protected void setId(String id) { _id = id; }

	protected void setCreatedAt(long createdAt) { _createdAt = createdAt; }

	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed value.
	 */
	protected void setProximityUUID(String proximityUUID) {
		_proximityUUID = UUID.fromString(proximityUUID);
		updateKey();
	}

	protected void setName(String name) { _name = name; }

	protected void setCode(String code) { _code = code; }

	protected void setMajor(int major) {
		_major = major;
		updateKey();
	}

	protected void setMinor(int minor) {
		_minor = minor;
		updateKey();
	}

	public BeaconSettings getSettings() { return _settings; }

	public void setSettings(BeaconSettings settings) { _settings = settings; }

	public void print(PrintStream ps) {
		print(ps, 0);
	}

	public void print(PrintStream ps, int indent) {
		Strings.indent(ps, indent);
		ps.println("Beacon " + _id + ", name: " + _name + ", code: " + _code);
	}

	@Override
	public String toString() {
		return "MOCABeacon {" + this.getName() + ", Code: " + _code + "}";
	}

	protected void updateKey() {
		_key = BeaconKey.create(_proximityUUID, _major, _minor);
	}

	public String getBeaconKey() {
		return _key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Beacon)) return false;

		Beacon beacon = (Beacon) o;
		if (_key != null ? !_key.equals(beacon._key) : beacon._key != null) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return (_key != null ? _key.hashCode() : 0);
	}

	public boolean isIBeaconCompatible() {
		// Any provider other than NAOMICRO, including null, counts as iBeacon compatible.
		return !this.isNaoBeacon();
	}

	public boolean isNaoBeacon() {
		return (_provider != null && _provider.equalsIgnoreCase("NAOMICRO"));
	}

	public String getProvider() { return _provider; }
	public void setProvider(String provider) { _provider = provider; }
}
