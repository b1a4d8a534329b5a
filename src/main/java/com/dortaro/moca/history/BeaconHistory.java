package com.dortaro.moca.history;

import com.dortaro.moca.core.PropertyContainer;

/**
 * Data structure to store historical beacon data and respective Moca range events.
 */
public class BeaconHistory {

    private String beaconId;
    private long firstSeenAt;
    private long lastSeenAt;
    private long enters;
    private long exits;
    private long sightings; // Number of sightings started
    private long visits;    // Number of sightings ended
    private long sumLengths; // Sum of dwell times in seconds
    private long actions;   // Number of proximity actions displayed

    /**
     * Leaves beaconId null, and equals and hashCode then throw NullPointerException until
     * setBeaconId is called.
     */
    public BeaconHistory() {
    }

    /**
     * Both timestamps start at the same instant, so a fresh record has lastSeenAt equal to
     * firstSeenAt.
     */
    public BeaconHistory(String beaconId) {
        this.beaconId = beaconId;
        this.firstSeenAt = System.currentTimeMillis();
        this.lastSeenAt = firstSeenAt;
    }

    public static BeaconHistory newHistory(String beaconId) {
        return new BeaconHistory(beaconId);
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
     * Signal history of beacon that user is inside its range.
     */
    public void enterRange() {
        enters++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that user just exited beacon's range.
     */
    public void exitRange() {
        exits++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that a proximity action was fired.
     */
    public void actionFired() {
        actions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Signal history that a sighting of the beacon started.
     */
    public void beginSighting() {
        sightings++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * True only once a full minute has passed with no event; any event resets the wait.
     */
    public boolean shouldSave() {
        long elapsedTimeMs = System.currentTimeMillis() - lastSeenAt;
        // Strictly greater: at exactly 60000 ms elapsed this still returns false.
        return (elapsedTimeMs > 60*1000); // Should flush every 60 secs
    }

    /**
     * Signal history that a sighting of the beacon ended.
     *
     * @param dwellTimeSec Dwell time of the sighting in seconds
     */
    public void endSighting(long dwellTimeSec) {
        visits++;
        sumLengths += dwellTimeSec;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Call to aggregate this BeaconHistory with other from possibly other visit.
     */
    public void aggregateWith(BeaconHistory bh) {
        // For example, firstSeenAt 100 merged with 80 keeps 80, and lastSeenAt 500 merged with 700
        // keeps 700.
        if (bh.firstSeenAt < this.firstSeenAt) {
            this.firstSeenAt = bh.firstSeenAt;
        }
        if (bh.lastSeenAt > this.lastSeenAt) {
            this.lastSeenAt = bh.lastSeenAt;
        }
        this.sightings += bh.sightings;
        this.visits += bh.visits;
        this.enters += bh.enters;
        this.exits += bh.exits;
        this.actions += bh.actions;

        this.sumLengths += bh.sumLengths;
    }

    /**
     * @return Number of times user was inside beacon's range.
     */
    public long getEnters() {
        return enters;
    }

    public void setEnters(long enters) {
        this.enters = enters;
    }

    /**
     * @return Number of times user exited beacon's range.
     */
    public long getExits() {
        return exits;
    }

    public void setExits(long exits) {
        this.exits = exits;
    }

    /**
     * @return Number of ended sightings.
     */
    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    /**
     * @return Number of started sightings.
     */
    public long getSightings() {
        return sightings;
    }

    public void setSightings(long sightings) {
        this.sightings = sightings;
    }

    public long getSumLengths() {
        return sumLengths;
    }

    /**
     * Compares beaconId only, consistent with hashCode, so counts and times play no part in
     * equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconHistory)) return false;

        BeaconHistory that = (BeaconHistory) o;

        if (!beaconId.equals(that.beaconId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return beaconId.hashCode();
    }

    public void setSumLengths(long sumLengths) {
        this.sumLengths = sumLengths;
    }

    /**
     * @return Number of proximity actions served to user.
     */
    public long getActions() {
        return actions;
    }

    public void setActions(long actions) {
        this.actions = actions;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * The keys here must match those read by the PropertyContainer constructor below, or fields
     * are lost on a round trip.
     */
    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("id", beaconId);
        pc.setProperty("firstSeenAt", firstSeenAt);
        pc.setProperty("lastSeenAt", lastSeenAt);
        pc.setProperty("enters", enters);
        pc.setProperty("exits", exits);
        pc.setProperty("sightings", sightings);
        pc.setProperty("visits", visits);
        pc.setProperty("sumLengths", sumLengths);
        pc.setProperty("actions", actions);
        return pc;
    }

    /**
     * Rebuilds a record from serialize output. The id is stored under "id", not "beaconId".
     */
    public BeaconHistory(PropertyContainer pc) {
        this.beaconId = pc.getStringProperty("id");
        this.firstSeenAt = pc.getLongProperty("firstSeenAt");
        this.lastSeenAt = pc.getLongProperty("lastSeenAt");
        this.enters = pc.getLongProperty("enters");
        this.exits = pc.getLongProperty("exits");
        this.sightings = pc.getLongProperty("sightings");
        this.visits = pc.getLongProperty("visits");
        this.sumLengths = pc.getLongProperty("sumLengths");
        this.actions = pc.getLongProperty("actions");
    }
}
