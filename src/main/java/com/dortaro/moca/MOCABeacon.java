package com.dortaro.moca;

import java.util.UUID;

/**
 * Read-only view of one beacon. Current and previous proximity and accuracy are both exposed so
 * callers can compare consecutive readings.
 */
public interface MOCABeacon {

    /**
     * Beacon's ID.
     * @return The Beacon's ID.
     */
    public String getId();

    /**
     * The Beacon's Proximity UUID.
     * @return The Beacon's Proximity UUID.
     */
    public UUID getProximityUUID();

    /**
     * The Beacon's Major.
     * @return The Beacon's Major.
     */
    public int getMajor();

    /**
     * The Beacon's Minor.
     * @return The Beacon's Minor.
     */
    public int getMinor();

    /**
     * The Beacon's name.
     * @return The Beacon's name.
     */
    public String getName();

    /**
     * Gets the Zone to which the beacon belongs.
     * @return The Zone associated to the beacon.
     */
    public MOCAZone getZone();

    /**
     * Gets the Beacon's {@link com.dortaro.moca.MOCARegionState details}.
     * @return The Beacon's {@link com.dortaro.moca.MOCARegionState details}.
     */
    public MOCARegionState getState();

    /**
     * Gets the Beacon's {@link com.dortaro.moca.MOCAProximity details}.
     * @return The Beacon's {@link com.dortaro.moca.MOCAProximity details}.
     */
    public MOCAProximity getProximity();

    /**
     * Gets the Beacon's previous {@link com.dortaro.moca.MOCAProximity details}.
     * @return The Beacon's previous {@link com.dortaro.moca.MOCAProximity details}.
     */
    public MOCAProximity getPreviousProximity();

    /**
     * Current accuracy.
     * @return The current accuracy.
     */
    public double getAccuracy();

    /**
     * Signal strength of the reading; no unit is fixed by this interface.
     */
    public int getRssi();

    /**
     * Accuracy from the reading before getAccuracy's value; pairs with getPreviousProximity.
     */
    public double getPreviousAccuracy();
}
