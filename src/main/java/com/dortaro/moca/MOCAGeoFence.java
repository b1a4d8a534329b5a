package com.dortaro.moca;

import android.location.Location;

/**
 * Geo-fence region
 */
public interface MOCAGeoFence {
    /**
     * Returns geo-fence center location.
     *
     * @return geo-fence center location
     */
    Location getCenter();

    /**
     * Returns geo-fence radius.
     *
     * @return geo-fence radius
     */
    double getRadius();
}
