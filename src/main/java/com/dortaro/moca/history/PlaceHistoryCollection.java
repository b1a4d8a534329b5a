/*
 * Stores one PlaceHistory per place id in a hash map and builds a summary record from all of them.
 * Records are created on demand by getOrCreateHistoryById or replaced wholesale by add and addAll.
 * asValueMap serializes every record under its id and then the summary under "all".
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
 * A container for PlaceHistory objects.
 *
 */
public class PlaceHistoryCollection {

    private Map<String,PlaceHistory> _map = new HashMap<>();

    public static PlaceHistoryCollection newCollection() {
        return new PlaceHistoryCollection();
    }


    public boolean containsHistory(String placeId) {
        return _map.containsKey(placeId);
    }

    public PlaceHistory getHistoryById(String placeId) {
        return _map.get(placeId);
    }

    /**
     * A newly created record gets first and last seen times equal to the current clock and is
     * stored, so later lookups return the same object.
     */
    public PlaceHistory getOrCreateHistoryById(String placeId) {
        PlaceHistory ph = _map.get(placeId);
        if (ph == null) {
            ph = PlaceHistory.newHistory(placeId);
            _map.put(placeId, ph);
        }

        return ph;
    }

    public int size() {
        return _map.size();
    }

    public void add(PlaceHistory history) {
        _map.put(history.getPlaceId(), history);
    }

    public Map<String,Value> asValueMap() {
        PropertyContainer container = new PropertyContainer(_map.size());
        for (PlaceHistory h : _map.values()) {
            container.setProperty(h.getPlaceId(), h.serialize().asValueMap());
        }
        PlaceHistory summary = getAllSummary();
        // Written last, so the summary wins over any place whose id is "all".
        container.setProperty(summary.getPlaceId(), summary.serialize().asValueMap());
        return container.asValueMap();
    }

    public Collection<PlaceHistory> allPlaces() {
        // This is the map's live values view, not a snapshot, so it reflects later additions.
        return _map.values();
    }

    public PlaceHistory getAllSummary() {
        // With no stored places the result has zero counters and both times at the current clock;
        // otherwise each aggregateWith keeps the earliest first seen time and adds the counters.
        PlaceHistory all = new PlaceHistory("all");
        for (PlaceHistory ph : _map.values()) {
            all.aggregateWith(ph);
        }
        return all;
    }

    public void addAll(Collection<PlaceHistory> collection) {
        for (PlaceHistory ph : collection) {
            _map.put(ph.getPlaceId(), ph);
        }
    }

    public Collection<PlaceHistory> getTopPlaces(int topK) {
        List<PlaceHistory> list = new ArrayList<>(_map.values());
        Collections.sort(list, new Comparator<PlaceHistory>() {
            @Override
            public int compare(PlaceHistory lhs, PlaceHistory rhs) {
                return (int) (rhs.getVisits() - lhs.getVisits());
            }
        });

        // TODO get top K

        return null;
    }

    /**
     * @return Total number of passers by.
     */
    public long getTotalPassersBy() {
        long sum = 0;
        // Adds each place's enter count; an empty collection yields zero.
        for (PlaceHistory h : _map.values()) {
            sum += h.getEnters();
        }
        return sum;
    }
}
