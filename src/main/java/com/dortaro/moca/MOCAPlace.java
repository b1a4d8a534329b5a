package com.dortaro.moca;

import java.util.List;

/**
 * Geo-fenced area with attached iBeacons.
 */
public interface MOCAPlace {
    /**
     * Place identifier.
     */
    String getId();

    /**
     * Name of the place.
     */
    String getName();

    /**
     * Zones configured for the place.
     */
    List<MOCAZone> getZones();

    /**
     * Geo-fence information for the place.
     */
    MOCAGeoFence getGeoFence();

    /**
     * Previous geo-region state.
     */
    MOCARegionState getPreviousState();

    /**
     * Current geo-region state.
     */
    MOCARegionState getCurrentState();
}
