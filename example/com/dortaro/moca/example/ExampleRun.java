package com.dortaro.moca.example;

import com.dortaro.moca.MOCA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleApp in Robolectric as a device would and prints what the SDK reports. An example,
 * not a test: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() {
        System.out.println("initialized:    " + MOCA.initialized());
        System.out.println("app key:        " + MOCA.getAppKey());
        System.out.println("instance id:    " + MOCA.getInstance().getId());
        System.out.println("SDK version:    " + MOCA.getVersion());

        ActivityController<ExampleApp.MainActivity> activity =
                Robolectric.buildActivity(ExampleApp.MainActivity.class).setup();
        System.out.println("session number: " + MOCA.getInstance().getSessionNumber());
        activity.pause().stop().destroy();
    }
}
