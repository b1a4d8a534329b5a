/*
 * Runs a Google Play services location client through a state machine. Every entry point (start,
 * stop, restart, connection callbacks, request results and timer ticks) goes to the current
 * StateHandler, and the handler that call returns becomes current. Subclasses supply the handler
 * chains run after connecting for a start and for a stop, an availability check and a timer
 * period. A handler whose connection or request failed moves to an Error substate, and each timer
 * tick gives it another try.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base client for Google Play services location APIs, driven by a state machine
 *
 */
public abstract class GpssClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * Begins Stopped; the client is built with the location API and this object as its connection
     * and failure callback, but it connects only when a handler asks.
     */
    protected GpssClient(MOCA.LibContext context) {
        _context = context;

        _state = new StoppedState();

        _client = new GoogleApiClient.Builder(context.getApplication())
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
    }

    /**
     * Does nothing while a timer exists, so repeated failures don't stack timers. The first tick
     * comes one period after scheduling, then one per period.
     */
    protected void startTimer() {
        if (_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new OnTimerTask(), getTimerPeriodMs(), getTimerPeriodMs());
        }
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so the field is cleared and the next
     * startTimer builds a new one.
     */
    protected void stopTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Subclass hooks: retry period in ms, whether the API can be used, and the handlers to run
     * once connected for a start and for a stop.
     */
    protected abstract int getTimerPeriodMs();
    protected abstract boolean isApiAvailable(Context ctx);
    protected abstract StateHandler getAfterStartingConnectState();
    protected abstract StateHandler getAfterStoppingConnectState();

    protected class OnTimerTask extends TimerTask {
        @Override
        public void run() {
            // The tick runs on the main thread, like the connection and result callbacks, and the
            // handler onTimer returns becomes current.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _state = _state.onTimer();
                }
            });
        }
    }

    public void close() {
        stop();
        if (_client.isConnected()) {
            _client.disconnect();
        }
    }

    public void start() {
        startTimer();
        // The timer starts first, so a failure anywhere in the start sequence has ticks to retry
        // on.
        _state = _state.onStart();
    }

    public void stop() {
        // The timer is cancelled first; a failure during the stop sequence starts it again for
        // retries.
        stopTimer();
        _state = _state.onStop();
    }

    public void restart() {
        // Lets the current handler drop in-flight work, then runs the start sequence from a fresh
        // Stopped whatever the state was; the timer is left as it is.
        _state.onCancel();
        _state = new StoppedState();
        _state = _state.onStart();
    }

    //
    // GoogleApiClient.ConnectionCallbacks impl
    //

    @Override
    public void onConnected(Bundle bundle) {
        _state = _state.onConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        _state = _state.onDisconnected();
    }

    //
    // GoogleApiClient.OnConnectionFailedListener impl
    //

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        _state = _state.onConnectFailure();
    }

    //
    // ResultCallback<Status> impl
    //
    @Override
    public void onResult(Status status) {
        // Results of any request that registered this object as its callback arrive here.
        _state = _state.onResult(status);
    }

    /**
     * Each event method returns the handler that should become current, and returning this keeps
     * the state. By default, every event except start and stop is ignored.
     */
    protected abstract class StateHandler {
        public abstract State getState();

        public abstract StateHandler onStart();
        public abstract StateHandler onStop();

        public StateHandler onConnected() {
            return this;
        }

        public StateHandler onDisconnected() {
            return this;
        }

        public StateHandler onConnectFailure() {
            return this;
        }

        public StateHandler onTimer() {
            return this;
        }

        public StateHandler onResult(Status status) {
            return this;
        }

        public void onCancel() { }
    }

    protected class StoppedState extends StateHandler {

        @Override
        public State getState() {
            return State.Stopped;
        }

        @Override
        public StateHandler onStart() {
            // When the API is unavailable the state stays Stopped, and Stopped ignores ticks, so a
            // later start is needed.
            if (isApiAvailable(_context.getApplication())) {
                return new ConnectingState(getAfterStartingConnectState()).onStart();
            }
            return this;
        }

        @Override
        public StateHandler onStop() {
            return this;
        }
    }

    protected class StartedState extends StateHandler {
        @Override
        public State getState() {
            return State.Started;
        }

        @Override
        public StateHandler onStart() {
            return this;
        }

        @Override
        public StateHandler onStop() {
            // A stop from Started reconnects and then runs the subclass's stop sequence.
            return new ConnectingState(getAfterStoppingConnectState()).onStart();
        }

        @Override
        public StateHandler onDisconnected() {
            // A connection lost while Started re-runs the whole start sequence once reconnected.
            return new ConnectingState(getAfterStartingConnectState()).onStart();
        }
    }

    private enum ConnectingSubState {
        New,
        Connecting,
        Error,
        Completed
    }

    /**
     * Connects the client, then starts _nextState; it reports Starting whichever sequence follows.
     */
    private class ConnectingState extends StateHandler {
        @Override
        public State getState() {
            return State.Starting;
        }

        @Override
        public StateHandler onStart() {
            // Only a fresh or failed attempt connects, so a repeated start during Connecting does
            // not call connect twice.
            if (_substate != ConnectingSubState.New && _substate != ConnectingSubState.Error) {
                return this;
            }

            return connect();
        }

        @Override
        public StateHandler onStop() {
            if (_substate == ConnectingSubState.Connecting) {
                // Disconnecting aborts an attempt still under way before dropping to Stopped.
                _client.disconnect();
            }

            return new StoppedState();
        }

        private StateHandler connect() {
            // Already connected means there is no callback to wait for, so it moves on at once.
            if (_client.isConnected()) {
                return onConnected();
            }
            // An attempt already under way will call onConnected, so this waits for that callback.
            if (_client.isConnecting()) {
                return this;
            }

            _substate = ConnectingSubState.Connecting;
            _client.connect();
            return this;
        }

        @Override
        public void onCancel() {
            if (_client.isConnecting()) {
                _client.disconnect();
            }
        }

        @Override
        public StateHandler onConnected() {
            _substate = ConnectingSubState.Completed;
            // Whatever the next handler's onStart returns replaces this one.
            return _nextState.onStart();
        }

        @Override
        public StateHandler onTimer() {
            if (_substate == ConnectingSubState.Error) {
                return onStart();
            }
            return this;
        }

        @Override
        public StateHandler onDisconnected() {
            _substate = ConnectingSubState.Error;
            // A suspension while connecting counts as a failure and is retried on the next tick.
            startTimer();
            return this;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = ConnectingSubState.Error;
            startTimer();
            return this;
        }

        public StateHandler onError(String error) {
            MLog.d("Error " + error);
            _substate = ConnectingSubState.Error;
            startTimer();
            return this;
        }

        public ConnectingState(StateHandler nextState) {
            _nextState = nextState;
        }
        private ConnectingSubState _substate = ConnectingSubState.New;
        private StateHandler _nextState;
    }

    /**
     * Generic one-request step: beginOperation sends the request and returns false when there is
     * nothing to do, and cancelOperation drops it. On success it moves to _nextState.
     */
    protected abstract class OperationState extends StateHandler {
        @Override
        public State getState() {
            return _state;
        }

        @Override
        public StateHandler onStart() {
            if (_substate != OpSubState.New && _substate != OpSubState.Error) {
                return this;
            }

            return begin();
        }

        @Override
        public StateHandler onStop() {
            if (_substate == OpSubState.Pending) {
                cancelOperation();
            }

            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            if (status.isSuccess()) {
                return endOpWithSuccess();
            } else {
                return endWithError();
            }
        }

        @Override
        public StateHandler onDisconnected() {
            // A lost connection is handled the same way as a failed one.
            return onConnectFailure();
        }

        @Override
        public StateHandler onTimer() {
            if (_substate == OpSubState.Error) {
                return onStart();
            }
            return this;
        }

        private StateHandler begin() {
            boolean status = beginOperation();
            if (status) {
                _substate = OpSubState.Pending;
            } else {
                return endOpWithSuccess();
            }
            return this;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            // Instead of waiting for a tick, it reconnects at once; ConnectingState then calls
            // onStart here, and the Error substate lets begin send the request again.
            return new ConnectingState(this).onStart();
        }

        @Override
        public void onCancel() {
            cancelOperation();
        }

        StateHandler endOpWithSuccess() {
            _substate = OpSubState.Completed;
            // A stop sequence ends in Stopped, which is not started again; its retry timer ends.
            if (_nextState.getState() == State.Stopped) {
                // Reaching Stopped ends all retries, so the timer stops here as well.
                stopTimer();
                return _nextState;
            }
            return _nextState.onStart();
        }

        StateHandler endWithError() {
            MLog.d("Op failed");
            _substate = OpSubState.Error;
            startTimer();
            return this;
        }

        public abstract boolean beginOperation();
        public abstract void cancelOperation();

        protected OperationState(State state, StateHandler next) {
            _state = state;
            _nextState = next;
        }
        private OpSubState _substate = OpSubState.New;
        private StateHandler _nextState;
        private State _state;
    }

    protected MOCA.LibContext _context;
    protected GoogleApiClient _client;
    protected StateHandler _state;
    protected Timer _timer;

    /**
     * Coarse state reported by handlers; ConnectingState always reports Starting, even when it
     * leads into a stop sequence.
     */
    public enum State {
        Stopped,
        Starting,
        Started,
        Stopping,
    }

    /**
     * Lifecycle of one request: New goes to Pending when it is sent, then to Completed or Error;
     * only New and Error let onStart send it.
     */
    public enum OpSubState {
        New,
        Pending,
        Error,
        Completed
    }
}
