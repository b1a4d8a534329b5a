/*
 * Holds a fence's center location and radius exactly as passed to the constructor, and exposes
 * both through the MOCAGeoFence interface.
 */
package com.dortaro.moca.location;

import android.location.Location;

import com.dortaro.moca.MOCAGeoFence;

public class GeoFence implements MOCAGeoFence {
    public GeoFence(Location center, double radius) {
        _center = center;
        _radius = radius;
    }

    public Location getCenter() {
        return _center;
    }

    public double getRadius() {
        return _radius;
    }

    private Location _center;
    private double _radius;
}
