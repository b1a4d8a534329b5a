/*
 * Receives push broadcasts, makes sure the SDK is initialized, and forwards MOCA action pushes to
 * PushService under a wake lock. If the SDK is not yet initialized, it is started from the
 * application context when auto-init on push is allowed; otherwise the intent is dropped. Handling
 * runs between goAsync and finish so the broadcast stays alive while the message is processed.
 */
package com.dortaro.moca.push;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * MOCAPushReceiver
 */
public class MOCAPushReceiver extends BroadcastReceiver {

    /**
     * GCM Constant
     */
    public static final String GCM_PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /**
     * GCM Constant
     */
    public static final String GCM_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Intent action of MOCA push notifications
     */
    public static final String MOCA_ACTION_PUSH_RECEIVED = "com.dortaro.moca.push.ACTION_PUSH_RECEIVE";

    /**
     * Handles incoming push intents, initializing the SDK first if auto-init is enabled.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        BroadcastReceiver.PendingResult result = null;

        Context ctx = context.getApplicationContext();

        try {
            if (!MOCA.initialized()) {
                // The setting is read through the receiver's context, while initialization below
                // uses the application context cast to Application.
                boolean autoInit = MOCA.getAutoInitOnPush(context);

                if (autoInit) {
                    MLog.i("Auto initializing MOCA SDK on push");
                    MOCA.initializeSDK((Application) ctx);
                } else {
                    MLog.v("Ignoring push intent because MOCA SDK, autoinit is disabled");
                    // Returning here happens before goAsync, so there is no pending result to
                    // finish.
                    return;
                }
            }


            // After goAsync the system waits for finish, which the finally block below calls even
            // when handling throws.
            result = goAsync();

            try {
                handleIncomingMessage(context, intent);
            } finally {
                result.finish();
            }

        } catch (Exception ex)
        {
            // Any failure is logged and swallowed so a bad push never crashes the receiver; the
            // pending result is finished all the same.
            String message = ex != null ? ex.getMessage() : "null";
            MLog.e("MOCAPushReceiver: OnReceive failed. Recover and continue:" + message, ex);
        }

    }

    private void handleIncomingMessage(Context context, Intent intent) {

        // Checked again after any auto-initialization, so an SDK that still reports uninitialized
        // drops the message.
        if (!MOCA.initialized()) {
            MLog.v("Ignoring push message because MOCA SDK is not initialized");
            return;
        }

        // Only MOCA action intents are passed on; other actions, such as the GCM receive action,
        // are ignored here.
        if (MOCA_ACTION_PUSH_RECEIVED.equals(intent.getAction())) {

            MLog.i("Received MOCA push notification");

            PushService.startServiceWithWakeLock(context, intent);
        }

    }

}
