/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: a beacon as the radio sees it.
 */
package com.dortaro.moca.drivers.alt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A beacon seen by the scanner: its identifiers (UUID, major, minor), its estimated distance in
 * meters and its signal strength.
 */
public class Beacon {

    private final List<Identifier> _identifiers;
    private final double _distance;
    private final int _rssi;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance, int rssi) {
        _identifiers = Collections.unmodifiableList(Arrays.asList(id1, id2, id3));
        _distance = distance;
        _rssi = rssi;
    }

    public List<Identifier> getIdentifiers() {
        return _identifiers;
    }

    public double getDistance() {
        return _distance;
    }

    public int getRssi() {
        return _rssi;
    }
}
