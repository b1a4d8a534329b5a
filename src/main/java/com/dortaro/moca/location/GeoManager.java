/*
 * Ties location and geofence tracking together. It owns a LocationTracker and a GeoFenceTracker,
 * listens to both, and starts and stops them as a pair. updateGeofences turns places into Play
 * services geofences keyed by place id, then restarts the fence tracker so the new set replaces
 * the old one. handleGeofencingEvent routes each triggering fence, by its request id, to the
 * ProximityManager, and location fixes go on to the event and profile trackers.
 */
package com.dortaro.moca.location;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls location tracker
 *
 */
public class GeoManager implements LocationTracker.TrackerListener,
        GeoFenceTracker.TrackerListener {

    /**
     * Creates a new manager on every call, each with its own pair of trackers; the constructor is
     * private.
     */
    public static GeoManager getInstance(MOCA.LibContext context) {
        return new GeoManager(context);
    }

    private GeoManager(MOCA.LibContext context) {
        _context = context;

        _locTracker = new LocationTracker(context);
        _locTracker.setTrackerListener(this);

        _fenceTracker = new GeoFenceTracker(context);
        _fenceTracker.setTrackerListener(this);
    }

    public void start() {
        _locTracker.start();
        _fenceTracker.start();
    }

    public void stop() {
        _locTracker.stop();
        _fenceTracker.stop();
    }

    public void updateLocation(Location location) {
        _locTracker.updateLocation(location);
    }

    public void updateGeofences(List<Place> places) {
        assert(places != null);

        // Sized for the worst case. Places without a fence are skipped, so three places of which
        // one has no fence give two geofences.
        List<Geofence> geofences = new ArrayList<Geofence>(places.size());
        for (Place place : places) {
            if (place.getGeoFence() == null) {
                continue;
            }
            Geofence g = buildGeofence(place);
            geofences.add(g);
        }
        // The restart drops the current handler and runs the start sequence again, which removes
        // the previously registered ids before adding this list.
        _fenceTracker.setGeofences(geofences);
        _fenceTracker.restart();
    }

    private static Geofence buildGeofence(Place place) {
        final MOCAGeoFence fence = place.getGeoFence();
        final Location center = fence.getCenter();
        final Geofence.Builder builder = new Geofence.Builder();
        // The place id becomes the request id, which onEnter and onExit read back to name the
        // place.
        builder.setRequestId(place.getId());
        // The radius is narrowed from double to float for the builder; the center supplies
        // latitude and longitude.
        builder.setCircularRegion(center.getLatitude(), center.getLongitude(), (float)fence.getRadius());
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        return builder.build();
    }

    public void handleGeofencingEvent(GeofencingEvent ge) {
        // Events that carry an error code are logged and dropped without touching any place.
        if (ge.hasError()) {
            MLog.e("Geofencing event with error "+ge.getErrorCode());
            return;
        }
        List<Geofence> fences = ge.getTriggeringGeofences();
        if (fences == null || fences.size() == 0) {
            MLog.w("Geofencing event with empty geofences");
            return;
        }

        int transition = ge.getGeofenceTransition();
        // Only enter and exit are dispatched, each triggering fence separately; any other
        // transition value is logged and ignored.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for (Geofence gf : fences) {
                onEnter(gf);
            }
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (Geofence gf : fences) {
                onExit(gf);
            }
        } else {
            MLog.w("Unknown geofencing transition " + transition);
        }
    }

    //
    // LocationTracker.TrackerListener impl
    //

    @Override
    public void onLocation(Location location) {
        EventTracker tracker = _context.getTracker();
        tracker.trackGeoLocation(location);

        ProfileTracker profile = _context.getProfileTracker();
        profile.trackGeoLocation(location);
    }

    //
    // GeoFenceTracker.TrackerListener impl
    //

    @Override
    public void onEnter(Geofence fence) {
        String placeId = fence.getRequestId();
        // A fence without a request id cannot be tied to a place, so it is ignored.
        if (placeId == null) {
            return;
        }

        ProximityManager proxMan = _context.getProximityManager();
        // When the context has no proximity manager, the transition is dropped.
        if (proxMan != null) {
            proxMan.onEnterGeoPlace(placeId);
        }
    }

    @Override
    public void onExit(Geofence fence) {
        String placeId = fence.getRequestId();
        if (placeId == null) {
            return;
        }

        ProximityManager proxMan = _context.getProximityManager();
        if (proxMan != null) {
            proxMan.onExitGeoPlace(placeId);
        }
    }

    private MOCA.LibContext _context;
    private LocationTracker _locTracker;
    private GeoFenceTracker _fenceTracker;
}
