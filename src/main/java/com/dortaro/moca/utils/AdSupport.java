package com.dortaro.moca.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Advertising id of the device, read through Google Play services.
 */
public final class AdSupport {

    private AdSupport() {
    }

    /**
     * @return the advertising info, or null when it can't be had (no Play services, called on
     * the main thread, or any other failure).
     */
    public static AdvertisingIdClient.Info getAdInfo(Context context) {
        try {
            // Play services blocks on this call and throws on the main thread, so callers must run
            // it in the background.
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            MLog.d("Advertising id not available: %s", e);
            return null;
        }
    }
}
