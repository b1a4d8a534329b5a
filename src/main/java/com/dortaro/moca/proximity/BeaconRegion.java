package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCARegionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BeaconRegion {

	private String _id;
	private MOCARegionState _state;
	private boolean _ranged = false;
	private List<Beacon> _rangedBeacons;
	private Map<String, Beacon> _beacons; // map of all beacons to a key

	/**
	 * Constructor
	 * @param id the region identifier
	 * @param beacons the list of beacons that belong to this region
	 */
    protected BeaconRegion(String id, List<Beacon> beacons) {
		_id = id;
		_state = MOCARegionState.Unknown;

		// Sized so the map does not rehash at the default load factor. A later beacon with a
		// duplicate key replaces the earlier one.
		_beacons = new HashMap<>(beacons.size() * 2 + 1);
		for(Beacon b : beacons) {
			_beacons.put(b.getBeaconKey(), b);
		}

		_rangedBeacons = new LinkedList<>();
	}

	public BeaconRegion(String id, Beacon b) {
		_id = id;
		_state = MOCARegionState.Unknown;

		_beacons = new HashMap<>();
		_beacons.put(b.getBeaconKey(), b);

		_rangedBeacons = new LinkedList<>();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BeaconRegion)) return false;

		BeaconRegion region = (BeaconRegion) o;
		// Regions are equal by id alone, whatever beacons they hold.
		if (!_id.equals(region._id)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	public boolean isRanged() {
		return _ranged;
	}

	// -- start/stop ranging
	public void didStartRanging() {
		_ranged = true;
	}

	public void didStopRanging() {
		_ranged = false;
		// Every beacon from the last ranging pass is reset to Unknown, which fires its exit and
		// end-of-sighting events.
		for(Beacon b : _rangedBeacons) {
			b.updateState(null);
		}
		_rangedBeacons.clear();
	}

	// -- Exit/Enter Region
	public boolean didExitRegion() {
		boolean changed = setState(MOCARegionState.Outside);
		// Beacons are reset only on a real transition to Outside, so repeated exits fire no
		// events.
		if (changed) {
			for(Beacon b : _rangedBeacons) {
				b.updateState(null);
			}
		}
		return changed;
	}

	public boolean didEnterRegion() {
		return setState(MOCARegionState.Inside);
	}

	/**
	 * transition to state and returns true if the state changed
	 */
	public boolean setState(MOCARegionState state) {
		if (_state != state) {
			MOCARegionState prev = _state;
			_state = state;
			transitionFrom(prev, state);
			return true;
    	}
		return false;
	}

	void transitionFrom(MOCARegionState fromState, MOCARegionState toState) {
	}

	/**
	 * Called each time a beacon is given back by the ranging service
	 * @param beaconStates an array of beacons given by the radio API
	 * @return true if beacons were ranged in this region before or now
	 */
	public boolean didRangeBeacons(BeaconState[] beaconStates) {
		// nPrev must be captured before _rangedBeacons is replaced below.
		int nPrev = _rangedBeacons.size();

		List<Beacon> arr = new ArrayList<Beacon>(beaconStates.length);
		// The order matters: mark all previously ranged beacons, update the ones heard again, and
		// let endUpdate reset the rest.
		for(Beacon b : _rangedBeacons) {
			b.beginUpdate();
		}

		for(BeaconState bs : beaconStates) {
			Beacon b = _beacons.get(bs.getKey());
			// States whose key is not in this region are ignored.
			if (b != null) {
				b.updateState(bs);
				arr.add(b);
			}
		}

		// beacons not ranged this time are reset to unknown
		for(Beacon b : _rangedBeacons) {
			b.endUpdate();
		}

		_rangedBeacons = arr;

		// no change only if there were no ranged beacons before and none now
		return (nPrev != 0 || !arr.isEmpty());
	}
}
