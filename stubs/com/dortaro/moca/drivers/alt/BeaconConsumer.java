/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: what binds to the beacon service.
 */
package com.dortaro.moca.drivers.alt;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
