package com.dortaro.moca.history;

import com.dortaro.moca.core.PropertyContainer;

/**
 * Data structure to store historical place data and respective Moca range events.
 *
 */
public class PlaceHistory {

    private String placeId;
    private long firstSeenAt;
    private long lastSeenAt;
    private long enters;
    private long exits;
    private long visits;    // Number of recorded visits
    private long sumLengths; // Sum of dwell times in seconds
    private long pxActions;
    private long geoActions;

    /**
     * Leaves placeId null, and equals and hashCode then throw NullPointerException until
     * setPlaceId is called.
     */
    public PlaceHistory() {
    }

    /**
     * Both timestamps start at the same instant, so a fresh record has lastSeenAt equal to
     * firstSeenAt.
     */
    public PlaceHistory(String placeId) {
        this.placeId = placeId;
        this.firstSeenAt = System.currentTimeMillis();
        this.lastSeenAt = firstSeenAt;
    }

    public static PlaceHistory newHistory(String placeId) {
        return new PlaceHistory(placeId);
    }

    /**
     * @return Time when history record was first created
     */
    public long getFirstSeenAt() {
        return firstSeenAt;
    }

    public void setFirstSeenAt(long firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
    }

    /**
     * Signal history of place that user is inside geofence.
     */
    public void enterRange() {
        enters++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that user just exited geofence.
     */
    public void exitRange() {
        exits++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that a geofence-triggered action was fired.
     */
    public void geoActionFired() {
        geoActions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that a proximity-triggered action was fired.
     *
     */
    public void proximityActionFired() {
        pxActions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * @param dwellTimeSec Dwell time of the visit in seconds
     */
    public void addVisit(long dwellTimeSec) {
        visits++;
        sumLengths += dwellTimeSec;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Call to aggregate this PlaceHistory with other from possibly other visit.
     */
    public void aggregateWith(PlaceHistory h) {
        if (h.firstSeenAt < this.firstSeenAt) {
            this.firstSeenAt = h.firstSeenAt;
        }
        if (h.lastSeenAt > this.lastSeenAt) {
            this.lastSeenAt = h.lastSeenAt;
        }
        this.visits += h.visits;
        this.enters += h.enters;
        this.exits += h.exits;
        this.pxActions += h.pxActions;
        this.geoActions += h.geoActions;
        this.sumLengths += h.sumLengths;
    }

    /**
     * @return Number of times user was inside geofence.
     */
    public long getEnters() {
        return enters;
    }

    public void setEnters(long enters) {
        this.enters = enters;
    }

    /**
     * @return Number of times user exited geofence.
     */
    public long getExits() {
        return exits;
    }

    public void setExits(long exits) {
        this.exits = exits;
    }

    /**
     * @return Number of recorded visits.
     */
    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    public long getSumLengths() {
        return sumLengths;
    }

    /**
     * Compares placeId only, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaceHistory)) return false;

        PlaceHistory that = (PlaceHistory) o;

        if (!placeId.equals(that.placeId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return placeId.hashCode();
    }

    public void setSumLengths(long sumLengths) {
        this.sumLengths = sumLengths;
    }

    /**
     * @return Number of geofence-triggered Moca actions sent to the user.
     */
    public long getGeoActions() {
        return geoActions;
    }

    public void setGeoActions(long actions) {
        this.geoActions = actions;
    }

    /**
     * @return Number of proximity-triggered Moca action sent to the user.
     */
    public long getPxActions() {
        return pxActions;
    }

    public void setPxActions(long actions) {
        this.pxActions = actions;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * Keys must match those read by the PropertyContainer constructor, which reads the id back
     * from "id".
     */
    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("id", placeId);
        pc.setProperty("firstSeenAt", firstSeenAt);
        pc.setProperty("lastSeenAt", lastSeenAt);
        pc.setProperty("enters", enters);
        pc.setProperty("exits", exits);
        pc.setProperty("visits", visits);
        pc.setProperty("sumLengths", sumLengths);
        pc.setProperty("pxActions", pxActions);
        pc.setProperty("geoActions", geoActions);
        return pc;
    }

    public PlaceHistory(PropertyContainer pc) {
        this.placeId = pc.getStringProperty("id");
        this.firstSeenAt = pc.getLongProperty("firstSeenAt");
        this.lastSeenAt = pc.getLongProperty("lastSeenAt");
        this.enters = pc.getLongProperty("enters");
        this.exits = pc.getLongProperty("exits");
        this.visits = pc.getLongProperty("visits");
        this.sumLengths = pc.getLongProperty("sumLengths");
        this.pxActions = pc.getLongProperty("pxActions");
        this.geoActions = pc.getLongProperty("geoActions");
    }
}
