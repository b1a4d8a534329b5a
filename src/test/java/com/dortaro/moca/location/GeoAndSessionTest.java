/*
 * Robolectric tests of how the SDK reacts to location and geofence broadcasts and to activity
 * lifecycle sessions. Broadcasts use MOCACoreReceiver's actions, with extras laid out as the Play
 * services location app sends them. After each broadcast the main looper is idled so the
 * receiver's work is finished before anything is asserted. Results are read from the instance
 * profile, from the events uploaded to the local server, and from a RecordingListener set on the
 * proximity service before each test.
 */
package com.dortaro.moca.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.RecordingListener;
import com.dortaro.moca.TestHost;
import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeoAndSessionTest {

    private Application app;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        app = TestHost.start();
        MOCA.getProximityService().setEventListener(listener);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void sendLocation(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The 25 m accuracy reappears as geo.accuracy in the uploaded _geo event.
        location.setAccuracy(25f);
        location.setTime(System.currentTimeMillis());
        app.sendBroadcast(new Intent(MOCACoreReceiver.LOCATION)
                .putExtra("com.google.android.location.LOCATION", location));
        TestHost.idle();
    }

    /**
     * A geofence transition as the Play services app sends it; error code -1 is none.
     */
    private void sendGeofence(int transition, String placeId, int errorCode) {
        // The fence is written to a Parcel and marshalled to bytes because the geofence list extra
        // carries raw parcel bytes, not Geofence objects.
        Geofence fence = new Geofence.Builder().setRequestId(placeId).setCircularRegion(41.3851, 2.1734, 150)
                .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        app.sendBroadcast(new Intent(MOCACoreReceiver.GEOFENCE)
                .putExtra("gms_error_code", errorCode)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        TestHost.idle();
    }

    @Test
    public void locationBroadcastSetsProfileGeoPropertiesAndTracksAGeoEvent() {
        sendLocation(41.3851, 2.1734);

        Instance instance = (Instance) MOCA.getInstance();
        assertEquals(41.3851, (Double) instance.getProperty(Dimension.GEO_LATITUDE), 0);
        assertEquals(2.1734, (Double) instance.getProperty(Dimension.GEO_LONGITUDE), 0);
        // The profile keeps a 12-character geohash; the uploaded event checked below carries only
        // its first 9 characters.
        assertEquals("sp3e3mytevu9", instance.getProperty(Dimension.GEO_HASH));

        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        Map<String, Object> geo = null;
        // If several _geo events were uploaded, the last one is kept.
        for (Map<String, Object> event : TestHost.cloud.getEvents())
            if ("_geo".equals(event.get("type")))
                geo = event;
        assertEquals("sp3e3myte", geo.get("geo.hash"));
        assertEquals(25.0, geo.get("geo.accuracy"));
    }

    @Test
    public void geofenceTransitionsOfALoadedPlaceEnterAndExitIt() {
        // Neither an unknown place id nor an error code of 1000 produces a callback; only a clean
        // transition of a loaded place does.
        sendGeofence(Geofence.GEOFENCE_TRANSITION_ENTER, "no-such-place", -1);
        sendGeofence(Geofence.GEOFENCE_TRANSITION_ENTER, "place-store", 1000);
        assertEquals(List.of(), listener.calls);

        sendGeofence(Geofence.GEOFENCE_TRANSITION_ENTER, "place-store", -1);
        sendGeofence(Geofence.GEOFENCE_TRANSITION_EXIT, "place-store", -1);
        assertEquals(List.of("didEnterPlace:place-store", "didExitPlace:place-store"), listener.calls);
    }

    @Test
    public void activityStartAndStopMakeASessionAndUploadTheInstance() throws Exception {
        Instance instance = (Instance) MOCA.getInstance();
        // setup() brings the activity to resumed, which starts session 1, makes it the top-level
        // activity and uploads the instance with session 1.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle();
        assertEquals(1, instance.getSessionNumber());
        assertSame(activity.get(), MOCA.getLibContext().getTopLevelActivity());
        assertEquals(1L, TestHost.cloud.getEntity(instance.getId()).get("session"));

        // Sleeping just over a second makes the recorded session length at least 1.
        Thread.sleep(1100);
        activity.pause().stop();
        TestHost.idle();
        assertNull(MOCA.getLibContext().getTopLevelActivity());
        long length = (Long) instance.getProperty(Dimension.SESSION_LENGTH);
        assertTrue(length >= 1);

        // A new activity starts session 2, and the upload then carries the first session's length
        // as the sum of session lengths.
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle();
        Map<String, Object> uploaded = TestHost.cloud.getEntity(instance.getId());
        assertEquals(2L, uploaded.get("session"));
        assertEquals(length, uploaded.get("sumSessionLengths"));
    }

    @Test
    public void broadcastsBeforeInitializeAreIgnored() {
        // After shutdown, location and geofence broadcasts leave the SDK uninitialized and give
        // the listener no callbacks.
        MOCA.shutdown();
        sendLocation(41.3851, 2.1734);
        sendGeofence(Geofence.GEOFENCE_TRANSITION_ENTER, "place-store", -1);
        assertFalse(MOCA.initialized());
        assertEquals(List.of(), listener.calls);
    }
}
