/*
 * Robolectric tests of how MOCA starts. They cover a config built from the manifest's meta-data,
 * from a properties asset or from a properties object. They check that a missing or blank key or
 * secret is refused, and that a second initializeSDK is ignored until shutdown. The SDK's state is
 * static, so tearDown shuts it down after each test to let the next one initialize anew.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The guard skips shutdown for a test that left the SDK uninitialized, such as one whose
        // configuration was refused.
        if (MOCA.initialized())
            MOCA.shutdown();
    }

    @Test
    public void initializesFromManifestMetaDataAsTheHostGivesIt() throws Exception {
        // The package info's meta-data bundle is edited in place; initializeSDK(app) then reads
        // the key, secret and log level from it.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("moca.APP_KEY", "manifest-key");
        metaData.putString("moca.APP_SECRET", "manifest-secret");
        metaData.putString("moca.LOG_LEVEL", "debug");
        app.getApplicationInfo().labelRes = 0;  // android:label="Literal App"
        app.getApplicationInfo().nonLocalizedLabel = "Literal App";

        MOCA.initializeSDK(app);

        assertTrue(MOCA.initialized());
        assertEquals("manifest-key", MOCA.getAppKey());
        // The text "debug" must select MOCALogLevel.Debug.
        assertEquals(MOCALogLevel.Debug, MOCA.getLogLevel());
        assertEquals("1.5.0", MOCA.getVersion());
        assertNotNull(MOCA.getInstance().getId());
        // appName must come from the literal label, as labelRes is 0.
        assertEquals("Literal App", MOCA.getInstance().getProperty("appName"));
    }

    @Test
    public void initializesFromPropertiesAsset() throws IOException {
        // The expected values below come from the app's moca.properties asset.
        MOCAConfig config = MOCAConfig.loadFromProperties(app, "moca.properties");
        assertEquals("asset-key", config.getAppKey());
        assertEquals("asset-secret", config.getAppSecret());
        assertEquals(MOCALogLevel.Verbose, config.getLogLevel());
        assertFalse(config.isGeoLocationServiceEnabled());
        // Booleans the file leaves out keep their defaults.
        assertTrue(config.isProximityServiceEnabled());
        assertTrue(config.isAutomaticPushSetupEnabled());
        // 120000 ms is two minutes.
        assertEquals(120000L, config.getDataFetchIntervalMs());

        MOCA.initializeSDK(app, config);
        assertEquals("asset-key", MOCA.getAppKey());
    }

    @Test
    public void propertiesWithoutSecretAreRefused() {
        Properties props = new Properties();
        props.setProperty("moca.APP_KEY", "k");
        try {
            MOCAConfig.loadFromProperties(app, props);
            fail();
        } catch (IOException expected) {
            // The message must name the missing key.
            assertTrue(expected.getMessage().contains("moca.APP_SECRET"));
        }
    }

    @Test
    public void missingOrBlankKeyOrSecretIsInvalidConfiguration() {
        // A null key, a key of spaces and an empty secret are each refused with
        // InvalidConfiguration, and the SDK stays uninitialized after each one.
        for (MOCAConfig config : new MOCAConfig[]{MOCAConfig.getDefault(null, "s"),
                MOCAConfig.getDefault("  ", "s"), MOCAConfig.getDefault("k", "")}) {
            try {
                MOCA.initializeSDK(app, config);
                fail();
            } catch (MOCAException e) {
                assertEquals(MOCAException.ErrorCode.InvalidConfiguration, e.getErrorCode());
                assertFalse(MOCA.initialized());
            }
        }
        try {
            MOCA.initializeSDK(app);  // the manifest carries no key
            fail();
        } catch (MOCAException e) {
            assertEquals(MOCAException.ErrorCode.InvalidConfiguration, e.getErrorCode());
        }
        // With a key but still no secret, building the config alone throws, before any
        // initialization.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("moca.APP_KEY", "manifest-key");
        try {
            MOCAConfig.getDefault(app);  // nor a secret
            fail();
        } catch (MOCAException e) {
            assertEquals(MOCAException.ErrorCode.InvalidConfiguration, e.getErrorCode());
        }
    }

    @Test
    public void secondInitializeIsIgnoredAndShutdownAllowsANewOne() {
        MOCA.initializeSDK(app, MOCAConfig.getDefault("first", "secret"));
        String instanceId = MOCA.getInstance().getId();
        // Ignored because the first initialization is still active, so the app key stays "first".
        MOCA.initializeSDK(app, MOCAConfig.getDefault("second", "secret"));
        assertEquals("first", MOCA.getAppKey());

        MOCA.shutdown();
        assertFalse(MOCA.initialized());
        // After shutdown, accessors and tracking throw IllegalStateException.
        try {
            MOCA.getAppKey();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            MOCA.track("x");
            fail();
        } catch (IllegalStateException expected) {
        }

        MOCA.initializeSDK(app, MOCAConfig.getDefault("second", "secret"));
        assertEquals("second", MOCA.getAppKey());
        // The instance id outlives shutdown and a change of app key.
        assertEquals(instanceId, MOCA.getInstance().getId());
    }
}
