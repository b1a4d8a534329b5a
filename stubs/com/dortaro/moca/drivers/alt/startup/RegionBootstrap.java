/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: the background-launch bootstrap, which the SDK only
 * closes.
 */
package com.dortaro.moca.drivers.alt.startup;

public class RegionBootstrap {

    /**
     * Empty here; the library's close stops its monitoring.
     */
    public void close() {
    }
}
