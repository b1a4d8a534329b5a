/*
 * Requests fused location updates from Google Play Services, delivered as broadcasts to
 * MOCACoreReceiver, and filters the fixes handed to updateLocation before passing them to a
 * listener. GpssClient drives the lifecycle and asks this class for the state to run after
 * connecting. When starting, RegisterTrackingState sends the request. When stopping,
 * UnRegisterTrackingState removes updates bound to the same PendingIntent. Each call keeps its
 * PendingResult and reports to this object as the result callback. A fix must be non-null, at most
 * 3 minutes old, have non-negative accuracy and not be older than the last accepted fix.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;

/**
 * Listen to location updates from Google Play Services
 */
public class LocationTracker extends GpssClient {


	/**
	 * a constant representing how frequently location fixes should be given
	 */
	public static final long DEFAULT_LOCATION_UPDATE_FREQUENCY_MS = 1000 * 60 * 3;

	/**
	 * a constant representing how often location fixes are going to be delivered at the most.
	 */
	public static final long MAX_LOCATION_UPDATE_FREQUENCY_MS = 1000 * 60;

	/**
	 * a constant value representing what minimal distance we want between two location fixes, in meters.
	 * location fixes not matching this value are going to be filtered.
	 */
	public static final long DEFAULT_DISTANCE_FILTER_M = 100;

	/**
	 * a constant value representing what maximum age will we allow for received locations
	 */
	public static final long DEFAULT_MAX_LOCATION_FIX_AGE_MS = 1000 * 60 * 3; // 3 minutes

	/**
	 * period of the client timer
	 */
	private static final int TIMER_PERIOD_MS = 60 * 1000;

	/**
	 * Created once and then reused, so the removal matches the intent used for the request. It
	 * stays null until the first request.
	 */
	private PendingIntent _pendingIntent;
	/**
	 * Holds the result of the latest request or removal, so cancelOperation can cancel it.
	 */
	private PendingResult<Status> _pendingResult;

	/**
	 * The last accepted fix. Any fix with an earlier timestamp is rejected.
	 */
	private Location _lastLocation;
	private TrackerListener _listener;

	private long _updateFreqMs = DEFAULT_LOCATION_UPDATE_FREQUENCY_MS;
	private long _maxFreqMs = MAX_LOCATION_UPDATE_FREQUENCY_MS;
	private float _distanceFilterMeters = DEFAULT_DISTANCE_FILTER_M;
	private long _maxLocationAgeMillis = DEFAULT_MAX_LOCATION_FIX_AGE_MS;

	/**
	 * Returns a new tracker on every call, not a shared one.
	 */
	public static LocationTracker getInstance(MOCA.LibContext context) {
		return new LocationTracker(context);
	}

	/**
	 * called when a new location update is received
	 * @param location the received location
	 */
	public void updateLocation(Location location) {
		if (location != null) {
			// For example, a fix stamped 200000 ms ago exceeds the 180000 ms default and is
			// dropped. A future timestamp gives a negative age and passes.
			long ageMs = System.currentTimeMillis() - location.getTime();
			if (ageMs <= _maxLocationAgeMillis) {
				processLocation(location);
			}
		}
	}

	/**
	 * @return true if the platform has the capabilities required to run this class
	 */
	public static boolean isLocationTrackingAvailable(Context ctx) {
        // Any code other than SUCCESS counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        return ConnectionResult.SUCCESS == resultCode;
	}

	public LocationTracker(MOCA.LibContext context) {
		super(context);
	}

	public TrackerListener getListener() {
		return _listener;
	}

	public void setTrackerListener(TrackerListener listener) {
		_listener = listener;
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	private boolean processLocation(Location location) {
		assert(location != null);

		if (location.getAccuracy() < 0) {
			return false;
		}

		// A fix with an equal timestamp is accepted. Only a strictly earlier one is rejected.
		if (_lastLocation != null && _lastLocation.getTime() > location.getTime()) {
			return false;
		}

		// Stored before notifying, so the listener already sees this fix as the last one.
		_lastLocation = location;
		if(_listener != null) {
			_listener.onLocation(location);
		}
		return true;
	}

    private PendingIntent getOrCreateRequestPendingIntent() {
        if (_pendingIntent == null) {
			Context ctx = _context.getApplication();
			Intent intent = new Intent(ctx, MOCACoreReceiver.class);
			intent.setAction(MOCACoreReceiver.LOCATION);
			// Uses request code 0 with FLAG_UPDATE_CURRENT, so a matching existing intent is
			// reused with updated extras.
			_pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return _pendingIntent;
    }

    private LocationRequest prepareRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(_updateFreqMs);
        // The fastest interval is 60000 ms and the normal interval is 180000 ms.
        request.setFastestInterval(_maxFreqMs);
        request.setSmallestDisplacement(_distanceFilterMeters);
        // Long.MAX_VALUE keeps the request from expiring on its own.
        request.setExpirationDuration(Long.MAX_VALUE);
        return request;
    }


    /**
     * Runs in the Starting state and passes a StartedState to the base class. beginOperation
     * returns true once the request has been issued.
     */
    private class RegisterTrackingState extends OperationState {
        public RegisterTrackingState() {
            super(State.Starting, new StartedState());
        }
        @Override
        public boolean beginOperation() {
            requestLocationTracking();
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }

    /**
     * Runs in the Stopping state and passes a StoppedState to the base class. Its cancel shares
     * cancelPendingRequest with registration.
     */
    private class UnRegisterTrackingState extends OperationState {
        public UnRegisterTrackingState() {
            super(State.Stopping, new StoppedState());
        }
        @Override
        public boolean beginOperation() {
            stopLocationTracking();
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }

    private void requestLocationTracking() {
        LocationRequest request = prepareRequest();
        PendingIntent pi = getOrCreateRequestPendingIntent();
        _pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(
				_client, request, pi);
        // The outcome is delivered to this object's callback, which GpssClient handles.
        _pendingResult.setResultCallback(this);
    }

    private void cancelPendingRequest() {
        if (_pendingResult != null) {
            _pendingResult.cancel();
            // Cleared so that a second cancel does nothing.
            _pendingResult = null;
        }
    }

    private void stopLocationTracking() {
        // If no request was ever made, no removal is sent and _pendingResult is left as it was.
        if (_pendingIntent != null) { // remove updates bound to our pending intent
			_pendingResult =
				LocationServices.FusedLocationApi.removeLocationUpdates(_client,
						_pendingIntent);
			_pendingResult.setResultCallback(this);
		}
    }

    @Override
    protected int getTimerPeriodMs() {
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return isLocationTrackingAvailable(ctx);
    }

    @Override
    protected GpssClient.StateHandler getAfterStartingConnectState() {
        return new RegisterTrackingState();
    }

    @Override
    protected GpssClient.StateHandler getAfterStoppingConnectState() {
        return new UnRegisterTrackingState();
    }

	/**
	 * Receives only fixes that passed both the age filter and processLocation's checks.
	 */
	public static interface TrackerListener {
		public void onLocation(Location location);
	}
}
