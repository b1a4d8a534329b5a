/*
 * Runs push work on the IntentService worker thread under a wake lock. startServiceWithWakeLock
 * acquires a lock, stores its id in the intent and starts the service. onHandleIntent strips the
 * id, passes registration requests to the push manager and MOCA notifications to MOCA, and
 * releases the lock in finally whatever the outcome. Intents that arrive before the SDK is
 * initialized are dropped.
 */
package com.dortaro.moca.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.services.WakeLockManager;
import com.dortaro.moca.utils.MLog;

/**
 * IntentService that handles push work off the main thread: registration requests and MOCA push
 * notifications handed on by MOCAPushReceiver with a wake lock.
 */
public class PushService extends IntentService implements PushConstants {

    public PushService() {
        super("PushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // -1 marks an intent started without a wake lock; no lock is released for it.
        int wakeLockId = intent.getIntExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, -1);
        intent.removeExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID);
        try {
            if (!MOCA.initialized()) {
                MLog.v("Ignoring push intent because MOCA SDK is not initialized");
                return;
            }
            if (ACTION_START_REGISTRATION.equals(intent.getAction())) {
                MOCA.getLibContext().getPushManager().handleRegistration(intent);
            } else if (MOCA.isMocaNotification(intent)) {
                MOCA.handleNotification(intent);
            }
        } catch (Exception e) {
            MLog.e("PushService handle intent failed", e);
        } finally {
            if (wakeLockId >= 0)
                WakeLockManager.releaseWakeLock(wakeLockId);
        }
    }

    public static void startServiceWithWakeLock(Context context, Intent intent) {
        MLog.v("PushService startService");
        intent.setClass(context, PushService.class);
        intent.putExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, WakeLockManager.acquireWakeLock());
        context.startService(intent);
    }
}
