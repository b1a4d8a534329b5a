/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: the monitoring callbacks.
 */
package com.dortaro.moca.drivers.alt;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
