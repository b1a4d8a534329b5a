/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: the radio's power saver. There is no radio here, so
 * there is no power to save.
 */
package com.dortaro.moca.drivers.alt.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    /**
     * The library registers activity lifecycle callbacks here.
     */
    public BackgroundPowerSaver(Context context) {
    }
}
