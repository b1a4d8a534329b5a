/*
 * Posts local notifications that route back through MOCAPushReceiver, and turns received push
 * intents into action handling and tracking. Each getInstance call builds a new manager, which
 * takes its small icon from the application icon unless a numeric custom property overrides it.
 * start and stop drive PushService. GCM receive intents are tracked with no action id, while MOCA
 * action intents pass their action id to the ProximityManager and are then tracked.
 */
package com.dortaro.moca.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Locale;

public class PushManager implements PushConstants {

    private MOCA.LibContext _ctx;
    private int _pushIcon;

    /**
     * No instance is cached, so each call re-reads the icon configuration.
     */
    public static PushManager getInstance(MOCA.LibContext ctx) {

        return new PushManager(ctx);
    }

    private PushManager(MOCA.LibContext ctx) {
        _ctx = ctx;

        Application app = _ctx.getApplication();

        _pushIcon = app.getApplicationInfo().icon;

        String iconValue = _ctx.getConfig().getCustomProperty(MOCAConfig.MOCA_CUSTOM_PUSH_ICON);
        if (iconValue != null) {
            // A non-numeric value, such as "abc", logs a warning and keeps the application icon
            // set above.
            try {
                _pushIcon = Integer.parseInt(iconValue);
            } catch (Exception ignored) {
                MLog.w("Invalid custom icon identifier in moca.CUSTOM_PUSH_ICON property.");
            }
        }
    }

    public void start() {

        // Registration is started only when automatic push setup is enabled, whereas stop below
        // always stops the service.
        if (_ctx.getConfig().isAutomaticPushSetupEnabled()) {

            Context ctx = _ctx.getApplication();

            Intent i = new Intent(ctx, PushService.class);

            i.setAction(ACTION_START_REGISTRATION);

            ctx.startService(i);

        }
    }

    public void stop() {

        Context ctx = _ctx.getApplication();

        Intent i = new Intent(ctx, PushService.class);
        ctx.stopService(i);

    }


    public void handleRegistration(Intent intent) {
    }

    public void handleReceive(Intent intent) {

        if (MOCAPushReceiver.GCM_PUSH_RECEIVE.equals(intent.getAction())) {

            handleCustomPush(intent);

        } else if (MOCAPushReceiver.MOCA_ACTION_PUSH_RECEIVED.equals(intent.getAction())) {

            handleMocaActionPush(intent);

        }

    }

    public boolean isMocaNotification(Intent intent) {
        return intent != null && MOCAPushReceiver.MOCA_ACTION_PUSH_RECEIVED.equals(intent.getAction());
    }

    public void sendLocalPush(String actionId, String alert,
                              boolean autoDismiss, String category, NotificationCompat.Style notiStyle) {

        // A null category falls back to "promo".
        if (category == null) category = "promo";

        Application app = _ctx.getApplication();

        Intent intent = new Intent(app, MOCAPushReceiver.class);

        intent.setData(Uri.parse("intent://moca/action/" + actionId));
        intent.setAction(MOCAPushReceiver.MOCA_ACTION_PUSH_RECEIVED);

        if (actionId != null) {
            // This extra is what getMocaActionId reads back when the notification is tapped and
            // the broadcast returns.
            intent.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        }

        PendingIntent pIntent = PendingIntent.getBroadcast(app, 0, intent, 0);

        // Build notification
        Notification noti = new NotificationCompat.Builder(
                app)
                .setContentTitle(SystemInfo.getAppName())
                .setContentText(alert)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setGroup(SystemInfo.getAppName())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setTicker(getTicker(SystemInfo.getAppName()))
                .setUsesChronometer(false)
                .setSortKey(String.valueOf(System.currentTimeMillis()))
                .setCategory(category)
                .setStyle(notiStyle)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(autoDismiss)
                .setLocalOnly(true)
                .setSmallIcon(_pushIcon).build();

        // Adds to the flags set by the builder; only autoDismiss makes it auto-cancelled.
        if (autoDismiss)
            noti.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification is tagged with the action id and given id 0, so a later
            // notification for the same action id replaces the earlier one.
            notificationManager.notify(actionId, 0, noti);
        }
    }


    private static String getTicker(String source) {


        // The ticker depends only on the default locale's language. For example, "es" with an app
        // named App gives "Mensaje de App", and any language not listed gives "App message".
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();

        if ("es".equalsIgnoreCase(lang)) {
            return "Mensaje de " + source;
        } else if ("ca".equalsIgnoreCase(lang)) {
            return "Missatge de " + source;
        } else if ("fr".equalsIgnoreCase(lang)) {
            return "Message du " + source;
        } else {
            return source + " message";
        }
    }

    private String getMocaActionId(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Gives null when the extra is absent, as it is for intents not built by
            // sendLocalPush.
            return bundle.getString("com.dortaro.moca.ui.ACTION_ID");
        }

        return null;
    }

    private void handleMocaActionPush(Intent intent) {

        MLog.d("Handle MOCA push notification receive");

        String actionId = getMocaActionId(intent);

        // Without an action id the ProximityManager is skipped, but the push is still tracked
        // below.
        if (actionId != null) {
            ProximityManager pm = _ctx.getProximityManager();

            if (pm != null) {
                pm.handleActionFromPush(actionId);
            }
        }

        EventTracker tracker = _ctx.getTracker();

        tracker.trackPush(actionId, _ctx.getApplicationState());
    }

    private void handleCustomPush(Intent intent) {

        EventTracker tracker = _ctx.getTracker();

        // Non-MOCA pushes carry no action id, so they are tracked with null.
        tracker.trackPush(null, _ctx.getApplicationState());

    }

}
