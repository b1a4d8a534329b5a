package com.dortaro.moca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;

import com.dortaro.moca.cloud.URLs;
import com.dortaro.moca.cloud.standin.CloudStandIn;
import com.dortaro.moca.push.PushService;
import com.dortaro.moca.services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The host as a device with Bluetooth LE and the cloud stand-in gives it: starts the stand-in
 * with the data file, points the SDK at it and initializes the SDK. AsyncTasks run at once, their
 * results arrive when the main looper is idled.
 */
public final class TestHost {

    public static final String APP_KEY = "test-app-key";
    public static final String APP_SECRET = "test-app-secret";

    public static CloudStandIn cloud;

    public static Application start() throws Exception {
        return start(APP_SECRET);
    }

    public static Application start(String sdkSecret) throws Exception {
        cloud = new CloudStandIn(APP_KEY, APP_SECRET, 0);
        cloud.setProximityData(new String(Files.readAllBytes(Paths.get("stubs/data/proximity.json")),
                StandardCharsets.UTF_8));
        cloud.start();
        System.setProperty(URLs.MOCA_DEVICE_URL_PROPERTY, cloud.getUrl());
        // Tasks run on the calling thread; only the results they post to the main looper wait for
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Set before initialization so the SDK sees a device with Bluetooth LE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MOCA.initializeSDK(app, MOCAConfig.getDefault(APP_KEY, sdkSecret));
        // Delivers the results of work started by initialization before the caller asserts
        // anything.
        idle();
        return app;
    }

    public static void stop() {
        // A test may have shut the SDK down already.
        if (MOCA.initialized())
            MOCA.shutdown();
        // Requires a prior start(); cloud is null until then.
        cloud.stop();
        System.clearProperty(URLs.MOCA_DEVICE_URL_PROPERTY);
    }

    /**
     * Runs the services the SDK started, as Android would, and returns their intents.
     */
    public static List<Intent> runStartedServices() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty, so a service started while another is handled also runs
        // in this call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            intents.add(intent);
            // Only SyncService and PushService are run; any other started service is only
            // returned.
            if (intent.getComponent().getClassName().equals(SyncService.class.getName()))
                Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent().destroy();
            else if (intent.getComponent().getClassName().equals(PushService.class.getName()))
                Robolectric.buildIntentService(PushService.class, intent).create().handleIntent().destroy();
        }
        idle();
        return intents;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
