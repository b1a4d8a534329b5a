package com.dortaro.moca.example;

import android.app.Activity;
import android.app.Application;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;

/**
 * The shortest host app: its Application starts the SDK with the app's key and secret.
 */
public class ExampleApp extends Application {

    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate so the SDK is up before any activity runs; another initialize is
        // ignored until shutdown.
        MOCA.initializeSDK(this, MOCAConfig.getDefault(APP_KEY, APP_SECRET));
    }

    /**
     * The app's one screen.
     */
    public static class MainActivity extends Activity {
    }
}
