/*
 * Receives the SDK's own broadcasts and several system broadcasts, ignores all of them unless MOCA
 * reports itself initialized, and routes each one by its action string. Sync, upload and
 * power-connected intents are forwarded unchanged to SyncService.startServiceWithWakeLock, while
 * location and geofence intents are handed to the GeoManager taken from the library context.
 * Power-disconnected and boot-completed intents are only logged. onReceive wraps dispatch in
 * goAsync and a catch-all, so a failing handler is logged instead of escaping the receiver.
 */
package com.dortaro.moca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.GeofencingEvent;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.MLog;

/**
 * Standard Broadcast receiver used by MOCA SDK to receive internal service intents.
 */
public class MOCACoreReceiver extends BroadcastReceiver {
    /**
     * Indicates that SyncService should check for new data.
     */
    public static final String ACTION_SYNC = "com.dortaro.moca.ACTION_SYNC";
    /**
     * Indicates that SyncService should upload pending events.
     */
    public static final String ACTION_UPLOAD = "com.dortaro.moca.ACTION_UPLOAD";
    /**
     * Indicates that new location has been received.
     */
    public static final String LOCATION = "com.dortaro.moca.LOCATION";
    /**
     * Indicates that new geo fence event has been received.
     */
    public static final String GEOFENCE = "com.dortaro.moca.GEOFENCE";
    /**
     * Indicates that device completed booting.
     */
    public static final String BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED;
    /**
     * Indicates that device has been connected to power.
     */
    public static final String ACTION_POWER_CONNECTED = Intent.ACTION_POWER_CONNECTED;
    /**
     * Indicates that device has been disconnected from power.
     */
    public static final String ACTION_POWER_DISCONNECTED = Intent.ACTION_POWER_DISCONNECTED;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The check runs before goAsync, so an uninitialized SDK returns without ever taking a
            // pending result.
            if(!MOCA.initialized()) {
                MLog.v("Ignoring received intent because MOCA SDK is not initialized");
                return;
            }
            
            // goAsync lets the receiver finish the pending broadcast after onReceive returns. Here
            // finish is called right after the handler returns or throws.
            PendingResult pr = goAsync();
            try {
                handleIncomingMessage(context, intent);
            } finally {
                pr.finish();
            }
        } catch(Exception ex) {
            // Catches anything thrown during dispatch, after the inner finally has already
            // finished the pending result, so the exception never propagates out of onReceive.
            MLog.e("OnReceive failed. Recover and continue", ex);
        }
    }

    /**
     * Matches the action by exact string comparison; a null or unknown action matches no branch
     * and reaches only the warning at the end.
     */
    private void handleIncomingMessage(Context context, Intent intent) {
        String action = intent.getAction();
        if (LOCATION.equals(action)) {
            handleLocation(context, intent);
        } else if (GEOFENCE.equals(action)) {
            handleGeoFence(context, intent);
        } else if (MOCACoreReceiver.ACTION_SYNC.equals(action)) {
            handleSync(context, intent);
        } else if (MOCACoreReceiver.ACTION_UPLOAD.equals(action)) {
            handleUpload(context, intent);
        } else if (MOCACoreReceiver.ACTION_POWER_CONNECTED.equals(action)) {
            handlePowerOn(context, intent);
        } else if (MOCACoreReceiver.ACTION_POWER_DISCONNECTED.equals(action)) {
            // Power disconnection is routed to handleWakeup, which does nothing beyond logging.
            handleWakeup(context, intent);
        } else if (MOCACoreReceiver.BOOT_COMPLETED.equals(action)) {
            handleBootCompleted(context, intent);
        } else {
            MLog.w("Unhandled intent " + action);
        }
    }

    static void handleUpload(Context context, Intent intent) {
        // The intent is forwarded as received, so it still carries its original action.
        SyncService.startServiceWithWakeLock(context, intent);
        MLog.d("handleUpload ok");
    }

    static void handleSync(Context context, Intent intent) {
        SyncService.startServiceWithWakeLock(context, intent);
        MLog.d("handleSync ok");
    }

    static void handleWakeup(Context context, Intent intent) {
        MLog.d("handleWakeup ok");
    }

    static void handleBootCompleted(Context context, Intent intent) {
        MLog.d("handleBootCompleted ok");
    }

    static void handlePowerOn(Context context, Intent intent) {
        SyncService.startServiceWithWakeLock(context, intent);
        MLog.d("handlePowerOn ok");
    }

    static void handleLocation(Context context, Intent intent) {
        // These handlers are static and package-visible, so they can be called without going
        // through onReceive; repeating the check keeps such callers from reaching the library
        // context before initialization.
        if(!MOCA.initialized()) {
            MLog.v("Ignoring location intent because MOCA SDK is not initialized");
            return;
        }
        
        // A null GeoManager, missing extras or missing location entry all skip the update, but the
        // success message is still logged.
        GeoManager gm = MOCA.getLibContext().getGeoManager();
        if(gm != null) {
            Bundle b = intent.getExtras();
            if(b != null) {
                // If a non-Location object is stored under this key, the cast throws
                // ClassCastException; when called from onReceive, that exception is caught and
                // logged there.
                Location loc = (Location)b.get("com.google.android.location.LOCATION");
                if(loc != null) {
                    gm.updateLocation(loc);
                }
            }
        }
        MLog.d("handleLocation ok");
    }

    static void handleGeoFence(Context context, Intent intent) {
        if(!MOCA.initialized()) {
            MLog.v("Ignoring geofence intent because MOCA SDK is not initialized");
            return;
        }
        
        GeoManager gm = MOCA.getLibContext().getGeoManager();
        if(gm != null) {
            // Parses the geofencing data carried by the intent; a null result skips handling, yet
            // the success message is still logged.
            GeofencingEvent ge = GeofencingEvent.fromIntent(intent);
            if(ge != null) {
                gm.handleGeofencingEvent(ge);
            }
        }
        MLog.d("handlGeoFence ok");
    }
}
