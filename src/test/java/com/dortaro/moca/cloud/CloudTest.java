/*
 * Robolectric tests of the SDK's cloud traffic against the local server that TestHost starts. They
 * cover tracked events uploaded from the local store, saves of the instance and the user, a
 * refused token, and proximity data fetches with digest caching and an offline fallback. Each test
 * starts the host, calls the SDK, and idles the main looper so async results are delivered. It
 * then checks what the server recorded and what reached the callbacks, and tearDown stops the SDK
 * and the server after every test.
 */
package com.dortaro.moca.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.TestHost;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.proximity.ProximityData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Success values and errors from recorder() callbacks are added here in the order they are
     * delivered, so assertions index them by call order.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Generic so that one list collects results of any type; callers pin T explicitly, as in
     * this.<MOCAInstance>recorder().
     */
    private <T> MOCACallback<T> recorder() {
        return new MOCACallback<T>() {
            @Override
            public void success(T value) {
                results.add(value);
            }

            @Override
            public void failure(MOCAException error) {
                results.add(error);
            }
        };
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Returns the first event the server received with type _custom and the given verb, or null if
     * there is none.
     */
    private static Map<String, Object> customEvent(String verb) {
        for (Map<String, Object> event : TestHost.cloud.getEvents()) {
            if ("_custom".equals(event.get("type")) && verb.equals(event.get("verb")))
                return event;
        }
        return null;
    }

    @Test
    public void trackedEventReachesTheCloudDecodedAndStaysStoredWhileItFails() throws Exception {
        TestHost.start();
        assertTrue(MOCA.track("purchase", "shoes", "sneakers", 120));

        // While the server answers 503 the upload fails and nothing is recorded, so the event must
        // stay in the local store for the next attempt.
        TestHost.cloud.respondWith(503);
        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        assertNull(customEvent("purchase"));

        // Once the server answers with null, the next upload succeeds, as the assertions that
        // follow show.
        TestHost.cloud.respondWith(null);
        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        Map<String, Object> event = customEvent("purchase");
        assertNotNull(event);
        assertEquals("shoes", event.get("category"));
        assertEquals("sneakers", event.get("item"));
        // The number tracked as 120 comes back decoded as a Long, hence 120L.
        assertEquals(120L, event.get("value"));
        assertEquals(MOCA.getInstance().getId(), event.get("instance"));
        assertEquals(TestHost.APP_KEY, event.get("appKey"));

        // Counting the server's events before a third upload shows that nothing is sent again,
        // because the uploaded event is no longer stored.
        int uploaded = TestHost.cloud.getEvents().size();
        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        assertEquals("an uploaded event is dropped from the store", uploaded, TestHost.cloud.getEvents().size());

        // An event larger than one request's budget goes alone.
        assertTrue(MOCA.track("report", "x".repeat(200_000), "item", 1));
        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        assertNotNull(customEvent("report"));
    }

    @Test
    public void instanceAndLoggedInUserAreSavedWithPropertiesAndTags() throws Exception {
        TestHost.start();
        MOCAInstance instance = MOCA.getInstance();
        instance.setProperty("favouriteColour", "blue");
        instance.addTag("sports");
        MOCAUser user = instance.login("user-42");
        user.setProperty("tier", "gold");
        assertTrue(user.containsProperty("tier"));

        // The results are read back as index 0 and then index 1, so the instance's save must
        // complete before the user's.
        instance.save(this.<MOCAInstance>recorder());
        user.save(this.<MOCAUser>recorder());
        TestHost.idle();

        assertEquals(instance, results.get(0));
        assertEquals(user, results.get(1));
        // The server keeps entities by id: the instance under its own id and the user under the
        // login id "user-42".
        Map<String, Object> saved = TestHost.cloud.getEntity(instance.getId());
        assertEquals("user-42", saved.get("user"));
        assertEquals("blue", ((Map<?, ?>) saved.get("custom")).get("favouriteColour"));
        // Tags are saved as a map keyed by tag name.
        assertTrue(((Map<?, ?>) saved.get("tags")).containsKey("sports"));
        Map<String, Object> savedUser = TestHost.cloud.getEntity("user-42");
        assertEquals("gold", ((Map<?, ?>) savedUser.get("custom")).get("tier"));
    }

    @Test
    public void refusedTokenReachesFailure() throws Exception {
        // The wrong secret makes the server refuse the token, so every following request fails.
        TestHost.start("not-the-app-secret");
        MOCA.getInstance().save(this.<MOCAInstance>recorder());
        TestHost.idle();
        assertEquals(MOCAException.ErrorCode.HTTPClientError, ((MOCAException) results.get(0)).getErrorCode());
        // After the refused save the server holds no entity for this instance.
        assertNull(TestHost.cloud.getEntity(MOCA.getInstance().getId()));
        // An upload made through Cloud directly also reports the refusal through its callback.
        Cloud.get().uploadEvents(List.of(Event.create("_custom")), recorder());
        TestHost.idle();
        assertTrue(results.get(1) instanceof MOCAException);
    }

    @Test
    public void fetchLoadsDataThenKeepsTheCacheOnNotModifiedAndOffline() throws Exception {
        TestHost.start();
        assertTrue(MOCA.performFetchWithCallback(this.<ProximityData>recorder()));
        TestHost.idle();
        ProximityData data = (ProximityData) results.get(0);
        // The digest, the three beacons and place-store all come from the proximity data file that
        // the host loads.
        assertEquals("digest-1", data.getDigest());
        assertEquals(3, MOCA.getProximityService().getBeacons().size());
        assertEquals("place-store", MOCA.getProximityService().getPlaces().get(0).getId());

        // The second fetch sends the cached digest to the server, and the callback receives the
        // same data object as the first fetch.
        MOCA.performFetchWithCallback(this.<ProximityData>recorder());
        TestHost.idle();
        List<String> asked = TestHost.cloud.getDigestsAsked();
        assertEquals("digest-1", asked.get(asked.size() - 1));
        assertEquals(data, results.get(1));

        // Offline, a new start and a fetch keep the cached data.
        MOCA.shutdown();
        // Clearing the active network makes the device look offline before the SDK is initialized
        // again.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MOCA.initializeSDK(app, MOCAConfig.getDefault(TestHost.APP_KEY, TestHost.APP_SECRET));
        MOCA.performFetchWithCallback(this.<ProximityData>recorder());
        TestHost.idle();
        assertEquals(MOCAException.ErrorCode.NoInternetConnection,
                ((MOCAException) results.get(2)).getErrorCode());
        // The three beacons are still present after the failed fetch, because the cached data from
        // the first start is kept.
        assertEquals(3, MOCA.getProximityService().getBeacons().size());
    }
}
