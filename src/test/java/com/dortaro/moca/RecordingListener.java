/*
 * Test implementation of the SDK's proximity event listener. Each range, proximity, place, zone
 * and data-load callback appends a "name:id" string to a public list, and tests compare that list
 * with the sequence they expect. Custom triggers are not recorded; they are answered from a single
 * settable attribute.
 */
package com.dortaro.moca;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's proximity listener that records each callback as "name:id", custom triggers aside.
 */
public class RecordingListener implements MOCAProximityService.EventListener {

    /**
     * Callbacks are appended in the order the SDK fires them, so tests can assert an exact
     * sequence. Nothing clears the list.
     */
    public final List<String> calls = new ArrayList<>();

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        calls.add("didEnterRange:" + beacon.getId() + ":" + proximity);
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        calls.add("didExitRange:" + beacon.getId());
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity previous, MOCAProximity current) {
        // Only the new proximity goes into the string; the previous one is dropped.
        calls.add("didBeaconProximityChange:" + beacon.getId() + ":" + current);
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        calls.add("didEnterPlace:" + place.getId());
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        calls.add("didExitPlace:" + place.getId());
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        calls.add("didEnterZone:" + zone.getId());
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        calls.add("didExitZone:" + zone.getId());
    }

    /**
     * The custom trigger attribute that the app answers true; the others are false.
     */
    public String heldCustomTrigger;

    @Override
    public boolean handleCustomTrigger(String event) {
        // While heldCustomTrigger is unset, no non-null event matches it, so every trigger is
        // answered false.
        return event.equals(heldCustomTrigger);
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
        // Records only how many beacons were loaded, not which ones.
        calls.add("didLoadedBeaconsData:" + beacons.size());
    }
}
