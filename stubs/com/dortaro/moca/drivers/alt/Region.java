/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: a beacon region.
 */
package com.dortaro.moca.drivers.alt;

import java.util.Arrays;
import java.util.List;

/**
 * The beacons whose identifiers equal the region's; a null identifier matches any value.
 */
public class Region {

    private final String _uniqueId;
    private final List<Identifier> _identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        // A null uniqueId is accepted here; the library throws NullPointerException.
        _uniqueId = uniqueId;
        _identifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return _uniqueId;
    }

    public boolean matchesBeacon(Beacon beacon) {
        List<Identifier> beaconIds = beacon.getIdentifiers();
        for (int i = 0; i < _identifiers.size(); i++) {
            Identifier id = _identifiers.get(i);
            if (id != null && (i >= beaconIds.size() || !id.equals(beaconIds.get(i))))
                return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && _uniqueId.equals(((Region) o)._uniqueId);
    }

    @Override
    public int hashCode() {
        return _uniqueId.hashCode();
    }
}
