/*
 * Registers the current list of Play services geofences and keeps that registration in step across
 * restarts and stops. The work runs as a chain of GpssClient state handlers. On start, the client
 * connects, removes the fence ids it registered last time, adds the current list, and then settles
 * in Started. On stop, it connects, removes the registered ids and ends in Stopped. Add and remove
 * requests report back through GpssClient.onResult, which hands the Status to whichever handler is
 * current, and a failure leaves that handler in Error for the one-minute timer to retry.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GeoFenceTracker extends GpssClient {
    /**
     * Builds a new tracker on every call; nothing is shared between the instances it returns.
     */
    public static GeoFenceTracker getInstance(MOCA.LibContext context) {
        return new GeoFenceTracker(context);
    }

    /**
     * True only when Play services reports SUCCESS; StoppedState reaches this through
     * isApiAvailable, so without it a start leaves the tracker Stopped.
     */
    public static boolean isGeoFenceTrackingAvailable(Context ctx) {
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        return (ConnectionResult.SUCCESS == result);
    }

    public GeoFenceTracker(MOCA.LibContext context) {
        super(context);
    }

    /**
     * Keeps the list itself, not a copy. It is read when the add request is sent and again when
     * its ids are recorded after success, so it must be non-null, and changes made in between
     * alter what gets recorded.
     */
    public void setGeofences(List<Geofence> geofences) {
        _geofenceList = geofences;
    }

    public TrackerListener getListener() {
        return _listener;
    }

    public void setTrackerListener(TrackerListener listener) {
        _listener = listener;
    }

    public State getState() {
        return _state.getState();
    }

    //
    // GpssClient impl
    //

    public void close() {
        super.close();
    }

    public void start() {
        super.start();
    }

    public void stop() {
        super.stop();
    }

    public void restart() {
        super.restart();
    }

    /**
     * Removes the ids from the last successful add, then hands over to _nextState. It serves the
     * start sequence (label Starting, next AddFencesState) and the stop sequence (label Stopping,
     * next StoppedState).
     */
    private class RemoveFencesState extends StateHandler {
        @Override
        public State getState() {
            return _state;
        }

        @Override
        public StateHandler onStart() {
            // Only a fresh or failed removal sends a request, so a repeated start while Pending or
            // Completed does not issue a second removal.
            if (_substate != OpSubState.New && _substate != OpSubState.Error) {
                return this;
            }

            return beginRemove();
        }

        @Override
        public StateHandler onStop() {
            // A stop in mid-request cancels the outstanding removal and goes straight to Stopped,
            // leaving _registeredGeoFenceIds unchanged.
            if (_substate == OpSubState.Pending) {
                cancelPending();
            }

            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            // Any Status delivered while this handler is current is taken as the removal's result.
            if (status.isSuccess()) {
                return endRemoveWithSuccess();
            } else {
                return endRemoveWithError(status);
            }
        }

        @Override
        public StateHandler onTimer() {
            // Ticks only matter after a failure; in that case onStart resends the removal because
            // the substate is Error.
            if (_substate == OpSubState.Error) {
                return onStart();
            }
            return this;
        }

        private StateHandler beginRemove() {
            // With nothing registered no request is sent and the step completes at once, as on the
            // first start, before any add has succeeded.
            if (doRemoveGeofences()) {
                _substate = OpSubState.Pending;
            } else {
                return endRemoveWithSuccess();
            }
            return this;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }

        StateHandler endRemoveWithSuccess() {
            _substate = OpSubState.Completed;
            // Cleared so that a later removal has nothing to send until another add succeeds.
            _registeredGeoFenceIds = null;
            // A stop sequence ends in Stopped, which is not started again; its retry timer ends.
            if (_nextState.getState() == State.Stopped) {
                stopTimer();
                return _nextState;
            }
            // In the start sequence this begins AddFencesState, and whatever that returns becomes
            // the current handler.
            return _nextState.onStart();
        }

        StateHandler endRemoveWithError(Status status) {
            MLog.d("Remove geofences failed, statusCode "+status.getStatusCode()+", message: "+status.getStatusMessage());
            _substate = OpSubState.Error;

            startTimer();
            return this;
        }

        public RemoveFencesState(State state, StateHandler nextState) {
            _state = state;
            _substate = OpSubState.New;
            _nextState = nextState;
        }

        private State _state;
        private OpSubState _substate;
        private StateHandler _nextState;
    }

    /**
     * Sends the current geofence list, records its request ids on success and moves to Started; it
     * reports Starting the whole time.
     */
    private class AddFencesState extends StateHandler {
        AddFencesState() {
            _substate = OpSubState.New;
        }

        @Override
        public State getState() {
            return State.Starting;
        }

        @Override
        public StateHandler onStart() {
            if (_substate != OpSubState.New && _substate != OpSubState.Error) {
                return this;
            }

            return beginAdd();
        }

        @Override
        public StateHandler onStop() {
            if (_substate == OpSubState.Pending) {
                cancelPending();
            }

            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            if (status.isSuccess()) {
                return endAddWithSuccess();
            } else {
                return endAddWithError(status);
            }
        }

        @Override
        public StateHandler onTimer() {
            if (_substate == OpSubState.Error) {
                return onStart();
            }
            return this;
        }

        private StateHandler beginAdd() {
            // An empty list sends nothing and counts as success, so the tracker still reaches
            // Started with no fences and records an empty id list.
            boolean status = doAddGeofences();
            if (status) {
                _substate = OpSubState.Pending;
            } else {
                return endAddWithSuccess();
            }
            return this;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }

        StateHandler endAddWithSuccess() {
            _substate = OpSubState.Completed;
            // Ids are taken from the list at success time. Adding two fences records two ids, and
            // the next restart or stop removes exactly those two.
            _registeredGeoFenceIds = new ArrayList<String>(_geofenceList.size());
            for (Geofence gf : _geofenceList) {
                _registeredGeoFenceIds.add(gf.getRequestId());
            }

            // StartedState.onStart returns itself, so Started becomes the current handler.
            return new StartedState().onStart();
        }

        StateHandler endAddWithError(Status status) {
            MLog.d("Add geofences failed, statusCode "+status.getStatusCode()+", message: "+status.getStatusMessage());
            _substate = OpSubState.Error;

            // The timer keeps running; the next tick calls onTimer, which resends the whole list
            // because the substate is Error.
            startTimer();
            return this;
        }

        private OpSubState _substate;
    }

    protected boolean doAddGeofences() {
        // Checked only when assertions are enabled; otherwise a null list fails at size().
        assert(_geofenceList != null);
        if (_geofenceList.size() == 0) {
            return false;
        }

        // The same cached broadcast PendingIntent is used for every add, so all transitions arrive
        // at one receiver.
        PendingIntent pi = getOrCreateRequestPendingIntent();
        _pending = LocationServices.GeofencingApi.addGeofences(_client,
                _geofenceList, pi);
        // Kept in _pending so that a stop can cancel it. The result comes back through this
        // object's onResult to the current handler.
        _pending.setResultCallback(this);
        return true;
    }

    protected boolean doRemoveGeofences() {
        // Null before any successful add and after a successful removal; both cases, like an empty
        // list, mean there is nothing to remove.
        if (_registeredGeoFenceIds == null || _registeredGeoFenceIds.size() <= 0) {
            return false;
        }
        _pending = LocationServices.GeofencingApi.removeGeofences(_client,
                _registeredGeoFenceIds);
        _pending.setResultCallback(this);
        return true;
    }

    private void cancelPending() {
        // Exceptions from cancel are swallowed and _pending is cleared either way, so onStop
        // always returns Stopped.
        try {
            if (_pending != null && !_pending.isCanceled()) {
                _pending.cancel();
            }
        } catch (Exception ex) {
        } finally {
            _pending = null;
        }
    }

    private PendingIntent getTransitionPendingIntent() {
        // Create an explicit Intent
        Intent intent = new Intent(_context.getApplication(), SyncService.class);
        // Return the PendingIntent
        return PendingIntent.getService(_context.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getOrCreateRequestPendingIntent() {
        // Created once and cached. It is an explicit broadcast to MOCACoreReceiver with the
        // GEOFENCE action and request code 0; FLAG_UPDATE_CURRENT updates an existing matching
        // PendingIntent instead of making a new one.
        if (_pendingIntent == null) {
            Context ctx = _context.getApplication();
            Intent intent = new Intent(ctx, MOCACoreReceiver.class);
            intent.setAction(MOCACoreReceiver.GEOFENCE);
            _pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return _pendingIntent;
    }

    @Override
    protected int getTimerPeriodMs() {
        // 1 * 60 * 1000 = 60000 ms; GpssClient uses this as both the first delay and the repeat
        // interval.
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return isGeoFenceTrackingAvailable(ctx);
    }

    @Override
    protected StateHandler getAfterStartingConnectState() {
        // Start sequence after connecting: remove the old ids, add the current list, then Started.
        return new RemoveFencesState(State.Starting, new AddFencesState());
    }

    @Override
    protected StateHandler getAfterStoppingConnectState() {
        // Stop sequence after connecting: remove the old ids, then Stopped, where
        // endRemoveWithSuccess also stops the timer.
        return new RemoveFencesState(State.Stopping, new StoppedState());
    }

    public interface TrackerListener {
        void onEnter(Geofence fence);
        void onExit(Geofence fence);
    }

    private static final int TIMER_PERIOD_MS = 1 * 60 * 1000;

    /**
     * Request ids of the fences from the last successful add; this is what the next removal sends.
     */
    private List<String> _registeredGeoFenceIds;
    /**
     * Starts empty, so a start before setGeofences registers nothing and goes straight to Started.
     */
    private List<Geofence> _geofenceList = new LinkedList<Geofence>();
    private PendingResult _pending;
    private TrackerListener _listener;
    private PendingIntent _pendingIntent;
}
