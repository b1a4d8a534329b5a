/*
 * Mutable holder that pairs a beacon key with a proximity value, an accuracy figure and an integer
 * RSSI. It has no logic beyond getters and setters, and its primitive fields read as zero until
 * they are set.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAProximity;

public class BeaconState
{
    private String _key;
    private MOCAProximity _proximity;
    private double _accuracy;
    private int _rssi;

    public String getKey()
    {
        return _key;
    }

    public void setKey(String key)
    {
        this._key = key;
    }

    public MOCAProximity getProximity()
    {
        return _proximity;
    }

    public void setProximity(MOCAProximity p)
    {
        this._proximity = p;
    }

    public double getAccuracy()
    {
        return _accuracy;
    }

    public void setAccuracy(double accuracy)
    {
        this._accuracy = accuracy;
    }

    public int getRssi()
    {
        return _rssi;
    }

    public void setRssi(int rssi)
    {
        this._rssi = rssi;
    }
}
