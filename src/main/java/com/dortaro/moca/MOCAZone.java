package com.dortaro.moca;

import java.util.List;

/**
 * Region of iBeacons located at a certain place (a building, floor on a building).
 */
public interface MOCAZone {
    /**
     * Zone identifier.
     */
    String getId();

    /**
     * Name of the zone.
     */
    String getName();

    /**
     * Category of the zone.
     */
    String getCategory();

    /**
     * Place which is associated with the zone.
     */
    MOCAPlace getPlace();

    /**
     * Floor number at which the zone is located.
     */
    int getFloorNumber();

    /**
     * List of beacons located in the zone.
     */
    List<MOCABeacon> getBeacons();

    /**
     * Previous zone state.
     */
    MOCARegionState getPreviousState();

    /**
     * Current zone state;
     */
    MOCARegionState getCurrentState();
}
