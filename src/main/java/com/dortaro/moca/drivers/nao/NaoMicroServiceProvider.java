/*
 * Wraps binding to MOCANaoMicroService and relays its binder callbacks to a single listener. The
 * shared instance is used in a fixed order: registerServiceListener stores the listener and API
 * key, connect binds, and when the binding completes svcConn registers binderListener with that
 * key. Binder callbacks become Messages that callbackHandler handles by calling the listener on
 * its own thread. The package-private client methods call the service through the connection set
 * by svcConn, and only log while it is absent. disconnect unregisters and then unbinds.
 */
package com.dortaro.moca.drivers.nao;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.polestar.naomicroservice.helpers.PrefHelper;
import com.polestar.naomicroservice.lib.INaoMicroListener;
import com.polestar.naomicroservice.lib.INaoMicroService;
import com.polestar.naomicroservice.models.NaoAlert;
import com.polestar.naomicroservice.models.NaoZone;

import java.util.List;

/**
 * Provides a basic API that simplifies interaction with the NAO Micro Service
 */
public class NaoMicroServiceProvider {
    public static final int
            OUT_OF_SERVICE = 0,
            TEMPORARILY_UNAVAILABLE = 1,
            AVAILABLE = 2;

    // define action identifiers
    private static final int
            SERVICE_STARTED = 0,
            SERVICE_STOPPED = 1,
            SERVICE_FAILED = 2,
            ON_FIRE_ALERT = 3,
            ON_PROXIMITY_CHANGE = 4;

    // INSTANCE

    private static NaoMicroServiceProvider instance = new NaoMicroServiceProvider();
    /**
     * The single instance is created eagerly when the class loads, so this never returns null.
     */
    public static final NaoMicroServiceProvider instance() { return instance; }
    // PRIVATE MEMBERS

    private INaoMicroService naoMicroService = null;   // exposed IPC connection
    /**
     * Set only after bindService succeeds, and it guards unbindService in disconnect.
     * onServiceDisconnected leaves it true, so a later disconnect still unbinds.
     */
    private boolean bound = false;   // svcConn is bound to the service
    /**
     * Read in onServiceConnected, so it must be set by registerServiceListener before connect is
     * called.
     */
    private String apiKey;
    /**
     * Only one listener is held; registering another replaces it.
     */
    private INaoMicroServiceProvider naoServiceListener = null; // nao listener

    public void registerServiceListener(INaoMicroServiceProvider naoListener,String key ) {
        this.naoServiceListener = naoListener;
        this.apiKey = key;
    }

    /**
     *
     * Binds to Nao Micro Service; once connected, the client registers
     * itself for Nao Micro Service callbacks.
     *
     */
    public void connect(Context ctx) {
        // A service that is already running is only logged; binding goes ahead anyway.
        if (isNaoServiceRunning(ctx)) {
            Log.e(getClass().getName(), "Ouups : Nao Micro Service is Running!");
        }

        // Unlike the running check, a missing MOCA initialization aborts with an exception before
        // any binding is attempted.
        if (!MOCA.initialized()) {
            MLog.w("Cannot start NaoMicro service because MOCA SDK is not initialized");
            throw new RuntimeException("Starting NaoMicro service is not allowed");
        }

        final Intent startIntent = new Intent(ctx, MOCANaoMicroService.class);
        // bindService returns before the connection exists. naoMicroService is set later in
        // onServiceConnected, so client calls made in between only log an error.
        if (false == ctx.bindService(startIntent, svcConn, Context.BIND_AUTO_CREATE)) {
            Log.e(getClass().getName(), "Could not bind to the nao micro service!");
        } else {
            bound = true;
            // store the recovery service class in the NAO preferences
            PrefHelper.instance().setActivity(ctx.getApplicationContext());

            // The MOCA check above has already passed, so getInstance does not take its null
            // branch here. Only the class name is stored, under the "[logger]recovery_service"
            // key.
            PrefHelper.instance().put("[logger]recovery_service", RecoveryNaoMicroService.getInstance().getClass().getName());
        }
    }

    /**
     *
     * Opposite of {@link #connect}: unregisters the client and unbinds from the Nao Micro Service.
     * @see #connect
     */
    public void disconnect(Context ctx) {

        // The client is unregistered while the connection still exists, and the reference is then
        // dropped so that client methods stop calling the service.
        if(svcConn != null) {

            if (naoMicroService != null) {
                try {
                    naoMicroService.unregisterClient(binderListener);
                } catch (RemoteException err) {
                    Log.e(getClass().getName(), "Error unregistering from service: " + err.toString());
                }
            }
            naoMicroService = null;
            // Unbinding a connection that is not bound throws IllegalArgumentException, so only a
            // bound one is unbound.
            if (bound) {
                bound = false;
                ctx.unbindService(svcConn);
            }
        }
    }



    /**
     * Handles IPC connections to Nao Micro Service
     */
    private ServiceConnection svcConn = new ServiceConnection() {

        /**
         * Creates the IPC connection to the Nao Micro Service
         * Automatically executes the register.
         * WARNING: the method does not validate that the apiKey has changed, so potential problems may occur
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // asInterface wraps the binder; registering passes the key stored by
            // registerServiceListener, after which service callbacks flow to binderListener.
            naoMicroService = INaoMicroService.Stub.asInterface(binder);
            try {
                if (naoMicroService != null) {
                    naoMicroService.registerClient(binderListener, apiKey);
                } else {
                    // A null interface is routed into the same catch, so both failures share one
                    // log message.
                    throw new RemoteException();
                }
            } catch (RemoteException err) {
                Log.e(getClass().getName(), "Error registering to nao micro service (or setting it up): " + err.toString());
            }
        }

        /**
         * Disconnects any IPC connection to the Nao Micro Service
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                if (naoMicroService != null) {
                    naoMicroService.unregisterClient(binderListener);
                }
            } catch (RemoteException err) {
                Log.e(getClass().getName(), "Error disconnecting from nao micro service: " + err.toString());
            }
            // Clearing the connection makes client methods fall back to logging. bound stays true,
            // which leaves the unbinding to disconnect.
            naoMicroService = null;
        }
    };


    /**
     * Callback handler
     */
    private final INaoMicroListener.Stub binderListener = new INaoMicroListener.Stub() {

        // Binder callbacks arrive on a binder thread, so each one is posted as a Message whose
        // what code selects the listener method and whose obj carries the alert, zone or error.
        @Override
        public void onFireNaoAlert(NaoAlert naoAlert) throws RemoteException {
            callbackHandler.sendMessage(Message.obtain(callbackHandler, ON_FIRE_ALERT, naoAlert));
        }

        @Override
        public void onProximityChangeWithZone(NaoZone naoZone) throws RemoteException {
            callbackHandler.sendMessage(Message.obtain(callbackHandler, ON_PROXIMITY_CHANGE, naoZone));
        }

        @Override
        public void onServiceFailed(String error) throws RemoteException {
            callbackHandler.sendMessage(Message.obtain(callbackHandler, SERVICE_FAILED, error));
        }

        @Override
        public void onServiceStarted() throws RemoteException {
            // Start and stop carry no payload; the zero arguments are never read.
            callbackHandler.sendMessage(Message.obtain(callbackHandler, SERVICE_STARTED, 0, 0));
        }

        @Override
        public void onServiceStopped() throws RemoteException {
            callbackHandler.sendMessage(Message.obtain(callbackHandler, SERVICE_STOPPED, 0, 0));
        }

        @Override
        public void onRangeBeacon(String label, int rssi) throws RemoteException {
            // Ranged beacons are only logged and never reach the listener.
            Log.d("DBG LABEL","beacon with label: "+label+" rssi: "+rssi);
        }

    };


    /*
            Dispatches service callbacks to the registered listener.
     */
    private Handler callbackHandler = new Handler() {
        // Runs on the Looper of the thread that constructed the provider, because the Handler is
        // built without a Looper argument. Each case is skipped silently when no listener is
        // registered.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SERVICE_STARTED:
                    if (naoServiceListener != null) {
                        naoServiceListener.onServiceStarted();
                    }
                    break;

                case SERVICE_STOPPED:
                    if (naoServiceListener != null) {
                        naoServiceListener.onServiceStopped();
                    }
                    break;

                case SERVICE_FAILED:
                    if (naoServiceListener != null) {
                        naoServiceListener.onServiceFailed((String)msg.obj);
                    }
                    break;


                case ON_FIRE_ALERT:
                    if (naoServiceListener != null) {
                        naoServiceListener.onFireNaoAlert((NaoAlert) msg.obj);
                    }
                    break;

                case ON_PROXIMITY_CHANGE:
                    if (naoServiceListener != null) {
                        naoServiceListener.onProximityChangeWithZone((NaoZone)msg.obj);
                    }
                    break;

                default:
                    // Codes other than the five action identifiers fall through to the default
                    // Handler behaviour.
                    super.handleMessage(msg);

            }

        }
    };



    /**
     * Methods from client to Nao Micro Service.
     * Each logs an error and does nothing (or returns null) when not connected.
     */



    List<NaoAlert> getAlerts() {
        // A missing connection is thrown as a RemoteException so that it shares the logging of a
        // failed remote call; either way the method returns null.
        try {
            if (naoMicroService != null) {
                return naoMicroService.getAlerts();
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while getAlerts:" + err.toString());
        }
        return null;
    }

    void watchForAlerts(List<NaoAlert> alerts) {
        try {
            if (naoMicroService != null) {
                 naoMicroService.watchForAlerts(alerts);
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while watchForAlerts:" + err.toString());
        }
    }

    /**
     * NaoDriver calls this once the service reports that it has started.
     */
    void watchforAllAlerts() {
        try {
            if (naoMicroService != null) {
                naoMicroService.watchforAllAlerts();
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while watchforAllAlerts:" + err.toString());
        }
    }

    List<NaoAlert> getWatchingAlerts() {
        try {
            if (naoMicroService != null) {
                return naoMicroService.getWatchingAlerts();
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while getWatchingAlerts:" + err.toString());
        }
        return null;
    }

    void stopWatchingForAlerts(List<NaoAlert> alerts) {
        try {
            if (naoMicroService != null) {
                naoMicroService.stopWatchingForAlerts(alerts);
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while stopWatchingForAlerts:" + err.toString());
        }
    }

    /**
     * NaoDriver calls this while stopping, before disconnect drops the connection.
     */
    void stopWatchingForAllAlerts() {
        try {
            if (naoMicroService != null) {
                naoMicroService.stopWatchingForAllAlerts();
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while stopWatchingForAllAlerts:" + err.toString());
        }
    }

    /**
     * Passes order straight to the service; returns null when there is no connection or the call
     * fails.
     */
    List<NaoZone> getNaoZonesOrderedBy(String order) {
        try {
            if (naoMicroService != null) {
                return naoMicroService.getNaoZonesOrderedBy(order);
            } else {
                throw new RemoteException();
            }
        } catch (RemoteException err) {
            Log.e(getClass().getName(), "Cannot connect to nao micro service while getNaoZonesOrderedBy:" + err.toString());
        }
        return null;
    }

    /**
     * Checks if the Nao Micro Service is  running.
     * @param ctx The {@link Context} of the application.
     * @return true if the service is running
     */
    private boolean isNaoServiceRunning(Context ctx) {
        // Matches running services by the MOCANaoMicroService class name only; a match makes
        // connect log but does not stop it.
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MOCANaoMicroService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
