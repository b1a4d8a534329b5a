/*
 * Runs the example app's SDK under Robolectric against a local CloudStandIn server and prints what
 * it reports. Class setup loads the proximity JSON into the server, starts it and points the SDK's
 * device URL property at it. The one test restarts the SDK on a device with Bluetooth LE, opens
 * and closes the screen, tracks events, saves the instance and fetches proximity data. It then
 * simulates a beacon, a location, a push and an upload alarm. Work the SDK hands off is drained by
 * idling the main looper and by runStartedServices, so each step's results are printed after those
 * calls.
 */
package com.dortaro.moca.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.cloud.URLs;
import com.dortaro.moca.cloud.standin.CloudStandIn;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.push.MOCAPushReceiver;
import com.dortaro.moca.push.PushService;
import com.dortaro.moca.services.SyncService;

import com.dortaro.moca.drivers.alt.Beacon;
import com.dortaro.moca.drivers.alt.BeaconManager;
import com.dortaro.moca.drivers.alt.Identifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs ExampleApp in Robolectric as a device would, against the cloud stand-in, and prints what
 * the SDK reports. An example, not a test: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * Shared by class setup, teardown and the test, which reads the events and entities the SDK
     * sent to it.
     */
    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStandIn(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, 0);
        // The path is relative to the working directory; if the file is missing, readAllBytes
        // throws, class setup fails and the test does not run.
        cloud.setProximityData(new String(Files.readAllBytes(Paths.get("stubs/data/proximity.json")),
                StandardCharsets.UTF_8));
        cloud.start();
        // Points the SDK's device requests at this server; it is in place before the test restarts
        // the SDK.
        System.setProperty(URLs.MOCA_DEVICE_URL_PROPERTY, cloud.getUrl());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * The app's proximity listener: prints what the SDK tells it.
     */
    static class PrintingListener implements MOCAProximityService.EventListener {
        public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
            System.out.println("app listener:   entered range of " + beacon.getName() + " (" + proximity + ")");
        }

        public void didExitRange(MOCABeacon beacon) {
            System.out.println("app listener:   left range of " + beacon.getName());
        }

        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity previous, MOCAProximity current) {
        }

        public void didEnterPlace(MOCAPlace place) {
            System.out.println("app listener:   entered place " + place.getName());
        }

        public void didExitPlace(MOCAPlace place) {
            System.out.println("app listener:   left place " + place.getName());
        }

        public void didEnterZone(MOCAZone zone) {
            System.out.println("app listener:   entered zone " + zone.getName());
        }

        public void didExitZone(MOCAZone zone) {
            System.out.println("app listener:   left zone " + zone.getName());
        }

        public boolean handleCustomTrigger(String event) {
            return false;
        }

        public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
            System.out.println("app listener:   " + beacons.size() + " beacons loaded");
        }
    }

    /**
     * Runs the services the SDK started, as Android would.
     */
    private static void runStartedServices() {
        Intent intent;
        // Drains the started-service queue until it is empty. An intent for SyncService runs
        // SyncService and any other is handled by PushService; each is created, run on this thread
        // and destroyed before the next is taken, so a service that a handled intent starts is
        // picked up too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SyncService.class.getName()))
                Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent().destroy();
            else
                Robolectric.buildIntentService(PushService.class, intent).create().handleIntent().destroy();
        }
        // Services may post results to the main thread; idling delivers them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws InterruptedException {
        // The host is a device with Bluetooth LE: once the first start's background work is done,
        // the app process starts again on it.
        CountDownLatch settled = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so the latch opens once the background
        // tasks queued by the first start have finished; the wait gives up after ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(settled::countDown);
        settled.await(10, TimeUnit.SECONDS);
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Without shutdown the onCreate below would be ignored, as a second initializeSDK is in
        // InitializeTest.
        MOCA.shutdown();
        // From now on background work of the SDK runs at once; its results arrive when the main
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before onCreate so the SDK sees Bluetooth LE when it initializes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.onCreate();
        idle();
        System.out.println("initialized:    " + MOCA.initialized());
        System.out.println("app key:        " + MOCA.getAppKey());
        System.out.println("instance id:    " + MOCA.getInstance().getId());
        System.out.println("SDK version:    " + MOCA.getVersion());

        // setup() takes the activity through create, start and resume; the session number is read
        // after idling, so the SDK has handled those callbacks.
        ActivityController<ExampleApp.MainActivity> activity =
                Robolectric.buildActivity(ExampleApp.MainActivity.class).setup();
        idle();
        System.out.println("session number: " + MOCA.getInstance().getSessionNumber());

        // With the executor override these calls do their background work at once; their results
        // and the callbacks below are delivered by the idle() at the end of the block.
        MOCA.track("viewed", "catalogue", "shoes");
        MOCA.track("purchase", "shoes", "sneakers", 120);
        MOCA.getInstance().addTag("shopper");
        MOCA.getInstance().save(new MOCACallback<MOCAInstance>() {
            @Override
            public void success(MOCAInstance instance) {
                System.out.println("instance saved: " + instance.getId());
            }

            @Override
            public void failure(MOCAException error) {
                System.out.println("instance save failed: " + error.getMessage());
            }
        });
        MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData data) {
                // A null result is printed as unchanged; otherwise the data's digest is shown.
                System.out.println("proximity data: " + (data != null ? data.getDigest() : "unchanged"));
            }

            @Override
            public void failure(MOCAException error) {
                System.out.println("fetch failed: " + error.getMessage());
            }
        });
        StorageManager.getInstance().uploadAsync();
        idle();

        for (MOCABeacon beacon : MOCA.getProximityService().getBeacons())
            System.out.println("beacon loaded:  " + beacon.getId() + " " + beacon.getName());
        for (MOCAPlace place : MOCA.getProximityService().getPlaces())
            System.out.println("place loaded:   " + place.getId() + " " + place.getName());
        // The tags entry shows whether the saved instance, with its shopper tag, reached the
        // server.
        System.out.println("cloud got " + cloud.getEvents().size() + " events; instance tags "
                + cloud.getEntity(MOCA.getInstance().getId()).get("tags"));

        // A beacon of the data comes into range while the app is in the foreground.
        MOCA.getProximityService().setEventListener(new PrintingListener());
        MOCA.getInstance().setProperty("member", "yes");
        // While the simulator is set, scans go to this supplier, which reports the same single
        // beacon each time.
        BeaconManager.setBeaconSimulator(() -> Collections.singletonList(new Beacon(
                Identifier.parse("b9407f30-f5f8-466e-aff9-25556b57fe6d"), Identifier.fromInt(100),
                Identifier.fromInt(1), 2.0, -62)));
        // Advances the main looper's clock by 1250 ms and runs each task that falls due in that
        // span; a plain idle() would not run delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        // getTextOfLatestToast gives null when no toast was shown.
        System.out.println("toast shown:    " + ShadowToast.getTextOfLatestToast());

        // The device reports a location.
        Location location = new Location("fused");
        location.setLatitude(41.3851);
        location.setLongitude(2.1734);
        location.setAccuracy(30f);
        location.setTime(System.currentTimeMillis());
        // The SDK's receiver reads the Location from this extra; the profile's geo properties are
        // printed once idle() has let it run.
        app.sendBroadcast(new Intent(MOCACoreReceiver.LOCATION)
                .putExtra("com.google.android.location.LOCATION", location));
        idle();
        MOCAInstance instance = MOCA.getInstance();
        System.out.println("profile geo:    " + instance.getDoubleProperty("geo.lat") + ", "
                + instance.getDoubleProperty("geo.lon") + " (" + instance.getStringProperty("geo.hash") + ")");

        // Taking the activity to destroyed sends the app to the background; the services the SDK
        // starts then are run two lines down.
        activity.pause().stop().destroy();
        idle();
        runStartedServices();

        // A MOCA push for an action of the data arrives, then the upload alarm goes off.
        app.sendBroadcast(new Intent(MOCAPushReceiver.MOCA_ACTION_PUSH_RECEIVED)
                .putExtra("com.dortaro.moca.ui.ACTION_ID", "exp-offer"));
        idle();
        // The push receiver hands the intent on to PushService, which runs here and may open a
        // page for the action.
        runStartedServices();
        Intent page = shadowOf(app).getNextStartedActivity();
        // Skips activities started without ACTION_URL, the extra WebPageActivity loads; page stays
        // null if none had it.
        while (page != null && !page.hasExtra("com.dortaro.moca.ui.ACTION_URL"))
            page = shadowOf(app).getNextStartedActivity();
        System.out.println("push opened:    " + (page != null ? page.getStringExtra("com.dortaro.moca.ui.ACTION_URL") : null));
        // The broadcast an upload alarm would send; the services it starts are run, and then the
        // server's full event list is printed.
        app.sendBroadcast(new Intent(MOCACoreReceiver.ACTION_UPLOAD));
        idle();
        runStartedServices();
        for (Map<String, Object> event : cloud.getEvents())
            System.out.println("cloud got event " + event.get("type") + " " + event.get("verb"));
    }
}
