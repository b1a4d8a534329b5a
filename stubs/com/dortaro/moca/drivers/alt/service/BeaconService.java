/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: the service consumers bind to. The radio is the
 * device's, so the scanning itself runs in BeaconManager on the beacons the simulator puts in
 * the air.
 */
package com.dortaro.moca.drivers.alt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BeaconService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A bare Binder, unlike the library's Messenger binder.
        return new Binder();
    }
}
