/*
 * Sends push, upload, sync and power broadcasts through the SDK under Robolectric and checks what
 * follows: started activities, events and proximity data held by the test cloud, scheduled alarms
 * and wake locks. After each broadcast a test calls idle to deliver it on the main looper, then
 * runStartedServices to run the services the receivers started. Tracked events reach the cloud's
 * event list only after an upload broadcast has run through that same path.
 */
package com.dortaro.moca.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.TestHost;
import com.dortaro.moca.ui.WebPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAndSyncTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * The action id in the extra selects the experience action the push service runs.
     */
    private static Intent push(String actionId) {
        return new Intent(MOCAPushReceiver.MOCA_ACTION_PUSH_RECEIVED)
                .putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
    }

    /**
     * Counts the events of type "_push" that the cloud has received so far.
     */
    private static long pushEvents() {
        return TestHost.cloud.getEvents().stream().filter(e -> "_push".equals(e.get("type"))).count();
    }

    /**
     * The order matters: idle delivers the broadcast so its receiver can start the sync service,
     * and only then can that service be run.
     */
    private static void upload(Application app) {
        app.sendBroadcast(new Intent(MOCACoreReceiver.ACTION_UPLOAD));
        TestHost.idle();
        TestHost.runStartedServices();
    }

    @Test
    public void mocaPushFiresTheActionTracksThePushAndReleasesTheWakeLock() throws Exception {
        Application app = TestHost.start();
        TestHost.runStartedServices();
        // The push-received action makes an intent a MOCA notification; any other action does not.
        assertTrue(MOCA.isMocaNotification(push("exp-offer")));
        assertFalse(MOCA.isMocaNotification(new Intent("other")));

        app.sendBroadcast(push("exp-offer"));
        TestHost.idle();
        TestHost.runStartedServices();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://shop.example/offers", started.getStringExtra("com.dortaro.moca.ui.ACTION_URL"));
        // The wake lock taken for the push must be released once the service has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.sendBroadcast(push("no-such-action"));
        TestHost.idle();
        TestHost.runStartedServices();
        // An unknown action id opens no activity, yet the push is still tracked, which makes two
        // "_push" events once uploaded.
        assertNull(shadowOf(app).getNextStartedActivity());
        upload(app);
        assertEquals(2, pushEvents());
    }

    @Test
    public void tappedLocalNotificationOpensThePushPath() throws Exception {
        Application app = TestHost.start();
        MOCA.getLibContext().getPushManager().sendLocalPush("exp-welcome", "Welcome!", true, "msg", null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the experience id as its tag and 0 as its id.
        Notification notification = shadowOf(nm).getNotification("exp-welcome", 0);

        notification.contentIntent.send();
        TestHost.idle();
        List<Intent> ran = TestHost.runStartedServices();
        // Sending the content intent must end with PushService being the last service run.
        assertEquals(PushService.class.getName(), ran.get(ran.size() - 1).getComponent().getClassName());
        upload(app);
        assertEquals(1, TestHost.cloud.getEvents().stream()
                .filter(e -> "_push".equals(e.get("type")) && "exp-welcome".equals(e.get("experience"))).count());
    }

    @Test
    public void pushBeforeInitializeAutoInitializesOnlyWhenEnabled() throws Exception {
        Application app = TestHost.start();
        // After shutdown, a push with auto-init off must leave the SDK uninitialized.
        MOCA.shutdown();
        app.sendBroadcast(push("exp-offer"));
        TestHost.idle();
        assertFalse(MOCA.initialized());

        MOCA.setAutoInitOnPush(app, true);
        // Auto-init reads the app key and secret from the manifest metadata, so both are put there
        // before the second push.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("moca.APP_KEY", TestHost.APP_KEY);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("moca.APP_SECRET", TestHost.APP_SECRET);
        app.sendBroadcast(push("exp-offer"));
        TestHost.idle();
        assertTrue(MOCA.initialized());
        TestHost.runStartedServices();
        assertEquals(WebPageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadSyncAndPowerBroadcastsRunTheSyncServiceWithAWakeLock() throws Exception {
        Application app = TestHost.start();
        TestHost.runStartedServices();
        MOCA.track("checkout");
        upload(app);
        assertEquals(1, TestHost.cloud.getEvents().stream().filter(e -> "checkout".equals(e.get("verb"))).count());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Changing the digest makes the cloud answer the sync with 200 and the new data rather
        // than 304, and renaming the beacon shows that the data was applied.
        TestHost.cloud.setProximityData(new String(Files.readAllBytes(Paths.get("stubs/data/proximity.json")),
                StandardCharsets.UTF_8).replace("digest-1", "digest-2").replace("\"Till\"", "\"Counter\""));
        app.sendBroadcast(new Intent(MOCACoreReceiver.ACTION_SYNC));
        TestHost.idle();
        TestHost.runStartedServices();
        assertEquals("Counter", MOCA.getProximityService().getBeacons().get(1).getName());

        // Power connected reschedules the sync (hourly) and upload (15 min) alarms; later starts
        // of the service keep them.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        TestHost.idle();
        TestHost.runStartedServices();
        upload(app);
        // Gathers every scheduled alarm interval and sorts them, so the check expects exactly one
        // 15-minute alarm and one hourly alarm, in either order.
        List<Long> intervals = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            intervals.add(alarm.getIntervalMs());
        intervals.sort(null);
        assertEquals(List.of(15 * 60 * 1000L, 60 * 60 * 1000L), intervals);

        // The service runs after the SDK was shut down: the intent is dropped, its wake lock freed.
        app.sendBroadcast(new Intent(MOCACoreReceiver.ACTION_UPLOAD));
        TestHost.idle();
        // Shutting down after delivery but before the service runs is the case under test.
        MOCA.shutdown();
        TestHost.runStartedServices();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
