/*
 * Keeps one BeaconHistory per beacon id in a hash map, creating records on demand and replacing
 * them when another with the same id is added. getAllSummary folds every record into a fresh
 * record via aggregateWith. asValueMap writes each record's serialized map under its id, plus that
 * summary, and the total getters sum one counter across all records.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.core.PropertyContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * A container for BeaconHistory objects.
 *
 */
public class BeaconHistoryCollection {

    private Map<String,BeaconHistory> _map = new HashMap<>();

    public static BeaconHistoryCollection newCollection() {
        return new BeaconHistoryCollection();
    }


    public boolean containsHistory(String beaconId) {
        return _map.containsKey(beaconId);
    }

    public BeaconHistory getHistoryById(String beaconId) {
        return _map.get(beaconId);
    }

    /**
     * Returns the stored record, or creates one stamped with the current time and stores it, so
     * repeated calls with one id share a single object.
     */
    public BeaconHistory getOrCreateHistoryById(String beaconId) {
        BeaconHistory bh = _map.get(beaconId);
        if (bh == null) {
            bh = BeaconHistory.newHistory(beaconId);
            _map.put(beaconId, bh);
        }

        return bh;
    }

    public void add(BeaconHistory bh) {
        // Keyed by the record's own id, so a record with an existing id replaces the old one
        // instead of being merged.
        _map.put(bh.getBeaconId(), bh);
    }

    public Collection<BeaconHistory> allBeacons() {
        return _map.values();
    }

    public BeaconHistory getAllSummary() {
        // Starting from a fresh record makes the summary's first seen time at most now and its
        // last seen time at least now; for an empty collection every counter is zero and both
        // times equal the current clock.
        BeaconHistory all = new BeaconHistory("all");
        for (BeaconHistory bh : _map.values()) {
            all.aggregateWith(bh);
        }
        return all;
    }

    public int size() {
        return _map.size();
    }

    public Map<String,Value> asValueMap() {
        PropertyContainer container = new PropertyContainer(_map.size());
        for (BeaconHistory h : _map.values()) {
            container.setProperty(h.getBeaconId(), h.serialize().asValueMap());
        }
        BeaconHistory summary = getAllSummary();
        // The summary goes in after the per-beacon entries, so under the key "all" it replaces any
        // beacon record with that id.
        container.setProperty(summary.getBeaconId(), summary.serialize().asValueMap());
        return container.asValueMap();
    }


    public void addAll(Collection<BeaconHistory> collection) {
        for (BeaconHistory bh : collection) {
            _map.put(bh.getBeaconId(), bh);
        }
    }

    public Collection<BeaconHistory> getTopBeacons(int topK) {
        List<BeaconHistory> list = new ArrayList<>(_map.values());
        Collections.sort(list, new Comparator<BeaconHistory>() {
            @Override
            public int compare(BeaconHistory lhs, BeaconHistory rhs) {
                return (int) (rhs.getVisits() - lhs.getVisits());
            }
        });

        // TODO get top K

        return null;
    }

    /**
     * @return Total number of started sightings over all beacons.
     */
    public long getTotalSightings() {
        long sum = 0;
        // Empty collection gives zero; each record adds its started sightings.
        for (BeaconHistory h : _map.values()) {
            sum += h.getSightings();
        }
        return sum;
    }

    /**
     * @return Total number of passers by.
     */
    public long getTotalPassersBy() {
        long sum = 0;
        for (BeaconHistory h : _map.values()) {
            sum += h.getEnters();
        }
        return sum;
    }

    /**
     * @return Total number of proximity actions served to all users.
     */
    public long getTotalActionsSent() {
        long sum = 0;
        for (BeaconHistory h : _map.values()) {
            sum += h.getActions();
        }
        return sum;
    }
}
