package com.dortaro.moca.drivers.alt.simulator;

import com.dortaro.moca.drivers.alt.Beacon;

import java.util.List;

/**
 * Defines which simulated beacons are provided.
 */
public interface BeaconSimulator {
    /**
     * Returns the beacons the simulator exposes; callers read only this list.
     */
    List<Beacon> getBeacons();
}
