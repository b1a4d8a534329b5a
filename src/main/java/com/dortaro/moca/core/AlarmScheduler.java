/*
 * Schedules a repeating, device-waking broadcast of a given action to MOCACoreReceiver through
 * AlarmManager, and cancels it again. scheduleBroadcastEvery returns the PendingIntent that
 * cancelBroadcast needs later.
 */
package com.dortaro.moca.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCACoreReceiver;

public class AlarmScheduler {



    public static PendingIntent scheduleBroadcastEvery(Context context, String action, long interval) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, MOCACoreReceiver.class);
        intent.setAction(action);

        // Request code 0 with FLAG_UPDATE_CURRENT maps calls with the same action to one
        // PendingIntent, so scheduling that action again replaces its alarm rather than adding a
        // second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, alarmIntent);

        return alarmIntent;

    }

    public static void cancelBroadcast(Context context, PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }



}
