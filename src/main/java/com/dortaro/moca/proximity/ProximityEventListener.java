package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;

/**
 * Interface to handle lifecycle queries and proximity-related events.
 */
public interface ProximityEventListener extends MOCAProximityService.EventListener {

    /**
     * Extends MOCAProximityService.EventListener with beacon sighting callbacks.
     * ProximityData.setListener passes this listener to places, zones and beacons.
     */
    void onRunCampaign();

    /**
     * Notification that beacon sighting has begun.
     *
     * @param beacon
     */
    void didBeginSighting(MOCABeacon beacon);

    /**
     * Notification that beacon sighting has ended.
     * <p>
     * The {@code sightingDuration} parameter specifies the total number of seconds
     * between first beacon range detection and last range detection in this sighting period.
     *
     * @param beacon
     * @param sightingDuration
     */
    void didEndSighting(MOCABeacon beacon, double sightingDuration);

}
