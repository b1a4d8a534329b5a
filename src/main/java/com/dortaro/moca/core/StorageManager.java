/*
 * Keeps one shared StorageManager over LocalStorage. Writes of events, properties and collection
 * objects are queued as AsyncTasks; reads go straight to storage on the caller's thread. start()
 * schedules DoRequestTimerTask, which, once the library is Ready, records activity through the
 * tracker and queues an upload. submitEvents holds the instance lock while it takes one
 * size-capped batch, sends it through Cloud, and then drops or releases the events depending on
 * the status code. shutdown stops the timer, closes storage and clears the singleton, so a later
 * getOrCreateInstance builds a fresh manager.
 */
package com.dortaro.moca.core;

import android.os.AsyncTask;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.cloud.HTTPs;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.MLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gateway for the local storage. Writes and event uploads
 * are run in background tasks.
 */
public class StorageManager {

    /**
     * With 3000 ms, the first timer run comes 3 s after startTimers.
     */
    private static final long FIRST_SEND_DELAY_MS = 3000;   // Initial delay for checking after launch
    private static final long DO_REQUESTS_FREQUENCY_MS = 120000; // Check for data that need to be sent
    /**
     * 256*1024 = 262144 bytes, passed to selectEvents as the cap for one batch.
     */
    private static final long MAX_BYTES_EVENTS_REQUEST = 256*1024;  // Total max size of one HTTP request

    /**
     * Container that getProperty reads from; setPropertyAsync instead writes to whatever container
     * the caller names.
     */
    private static final String GLOBAL_CONTAINER = ".sys";

    /**
     * Cleared by shutdown, so getInstance returns null both before the first creation and after a
     * shutdown.
     */
    private static StorageManager TheStorage = null;

    /**
     * The class lock makes concurrent first calls build only one manager; the context is used only
     * on the call that creates it, and later contexts are ignored.
     */
    public static StorageManager getOrCreateInstance(MOCA.LibContext context) {
        synchronized (StorageManager.class) {
            if (TheStorage == null) {
                TheStorage = new StorageManager(context);
            }
            return TheStorage;
        }
    }

    /**
     * Reads the field without the lock, so the result can be null.
     */
    public static StorageManager getInstance() {
        return TheStorage;
    }

    private LocalStorage _storage;
    private Timer _timer;
    private MOCA.LibContext _context;

    private StorageManager(MOCA.LibContext context) {
        _context = context;
        _storage = new LocalStorage(_context.getApplication(), _context.getAppKey());
    }

    public void start() {
        startTimers();
    }

    public void stop() {
        stopTimers();
    }

    public void shutdown() {
        synchronized (this.getClass()) {
            stopTimers();
            _storage.close();
            _storage = null;
            _context = null;
            TheStorage = null;
        }
    }

    /**
     * Returns true as soon as the task is queued; the Boolean from addEvents is not reported back.
     */
    public boolean addEventAsync(Event e) {
        new AddEventAsyncTask().execute(e);
        return true;
    }

    public void uploadAsync() {
        processEventsAsync();
    }

    /**
     * Synchronous read from GLOBAL_CONTAINER, keyed by the dimension's name.
     */
    public Object getProperty(Dimension dim) {
        return _storage.getProperty(GLOBAL_CONTAINER, dim.getName());
    }

    public String getStringProperty(Dimension dim) {
        Object value = getProperty(dim);
        return (value != null) ? value.toString() : null;
    }

    public void setPropertyAsync(String container, Dimension dim, Object value) {
        setPropertyAsync(container, dim.getName(), value);
    }

    /**
     * The arguments go in the order container, name, value, and SetPropertyAsyncTask unpacks them
     * by position, so the two must stay in step.
     */
    public void setPropertyAsync(String container, String propertyName, Object value) {
        new SetPropertyAsyncTask().execute(container, propertyName, value);
    }

    public void setPropertiesAsync(String container, PropertyContainer properties) {
        new SetPropertiesAsyncTask().execute(container, properties);
    }

    public PropertyContainer loadProperties(String container) throws IOException {
        return _storage.loadProperties(container);
    }

    public Map<String, PropertyContainer> loadCollection(String collectionId) throws IOException {
        return _storage.loadCollection(collectionId);
    }

    /**
     * Returns true once the task is queued, whatever upsertCollectionObject later returns.
     */
    public boolean upsertCollectionObjectAsync(String collectionId, String objectId, PropertyContainer pc) {
        new UpsertCollectionObjectAsyncTask().execute(collectionId, objectId, pc);
        return true;
    }

    void startTimers() {

        MLog.d("Start timers");

        // The null check turns repeated start() calls into no-ops, so only one Timer runs at a
        // time.
        if(_timer == null) {

            _timer = new Timer();

            // Fixed-rate scheduling with these constants runs at 3 s, 123 s, 243 s and so on after
            // start.
            _timer.scheduleAtFixedRate(
                        new DoRequestTimerTask(),
                        FIRST_SEND_DELAY_MS,
                        DO_REQUESTS_FREQUENCY_MS
                    );
        }
    }

    void stopTimers() {
        MLog.d("Stop timers");
        if(_timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled to let
            // startTimers create a new one.
            _timer.cancel();
            _timer = null;
        }
    }

    private class DoRequestTimerTask extends TimerTask {

        @Override
        public void run() {
            // An exception escaping a TimerTask ends the Timer's thread and every later run, so
            // all exceptions are logged here instead.
            try {
                safeRun();
            }
            catch(Exception e) {
                MLog.e("Timer task failed", e);
            }
        }

        private void safeRun() {

            // Does nothing until the library is Ready; the next tick checks again.
            if(_context.getState() != MOCA.LibContext.LibState.Ready) {
                return;
            }

            EventTracker tracker = _context.getTracker();
            if(tracker != null) {
                tracker.trackActive();
            }

            processEventsAsync();
        }
    }

    private class AddEventAsyncTask extends AsyncTask<Event, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Event... events) {
            // All events passed to one execute call are stored by a single addEvents call.
            return _storage.addEvents(events);
        }
    }

    void processEventsAsync() {

        // When the SDK is not initialized, no task is queued at all.
        if(!MOCA.initialized()) {
            MLog.v("Ignoring submit events because MOCA SDK is not initialized");
            return;
        }

        MLog.v("processEventsAsync");
        new SubmitEventsAsyncTask().execute();
    }

    private class SubmitEventsAsyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            return submitEvents();
        }
    }

    /**
     * Returns true only when there was nothing to send or the upload succeeded; every other path
     * returns false.
     */
    private boolean submitEvents() {

        /*  All calls to submitEvents are serialized */

        synchronized (this) {

            if(_context.getState() != MOCA.LibContext.LibState.Ready) {
                // Not ready, just get out. We'll go again next time
                return  false;
            }

            if(!_context.hasInternetConnection()) {
                // No internet. Better try later
                return false;
            }

            // The retry paths below clear the processing flag on this same list, so a later
            // selection can pick these events again; a null list counts as a failure.
            List<Event> events = _storage.selectEvents(MAX_BYTES_EVENTS_REQUEST);
            if(events == null) {
                return false;
            }

            // An empty batch counts as success, and no request is made.
            if(events.size() == 0) {
                MLog.d("There are no events to process");
                return true;
            }

            if(MLog.isVerboseEnabled()) {
                MLog.v("Submit %d events", events.size());
            }

            try {

                // Runs inside the AsyncTask's background thread, so the network call stays off the
                // caller's thread.
                HTTPs.StatusCode stCode = Cloud.get().uploadEvents(events);

                switch(stCode) {

                    case Success:
                        _storage.dropEvents(events);
                        MLog.d("Uploaded " + events.size() + " event(s)");
                        return true;

                    case ErrorAndRetry:
                        // Flag these events as to be processed again at a later time
                        _storage.clearProcessingFlagForEvents(events);
                        MLog.e("Send events failed due to server error. Will try later.");
                        return false;

                    case ErrorAndNoRetry:
                        // Client error: drop these events instead of retrying them
                        MLog.e("Send events failed due to client error. Dropping " + events.size() + " events");
                        _storage.dropEvents(events);
                        return false;

                    // An unknown status neither drops nor releases the batch and ends in the final
                    // return false.
                    default:
                        MLog.wtf("Unsupported MOCA status code " + stCode);
                        break;
                }
            }
            catch(Exception e) {
                // Unlike ErrorAndNoRetry, an exception keeps the events: their flag is cleared so
                // a later run can send them again.
                MLog.e("execSubmitEvents failed. Will try later", e);
                // Flag these events as to be processed again at a later time
                _storage.clearProcessingFlagForEvents(events);
                return false;
            }

            return false;
        }
    }

    private class SetPropertiesAsyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {

            // The casts rely on the argument order set by setPropertiesAsync; a wrong type throws,
            // is logged by the catch, and the task returns false.
            String container = (String)args[0];
            PropertyContainer pc = (PropertyContainer)args[1];

            try {
                _storage.setProperties(container, pc);
                return true;
            }
            catch(Exception e) {
                MLog.wtf("setProperties task failed", e);
            }

            return false;
        }
    }

    private class SetPropertyAsyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            // Positions match setPropertyAsync's order: container, name, value.
            String container = (String)args[0];
            String propertyName = (String)args[1];
            Object value = args[2];

            try {
                _storage.setProperty(container, propertyName, value);
                return true;
            }
            catch(Exception e) {
                MLog.wtf("setProperty ('" + container + "','" + propertyName + "',  ?) task failed", e);
            }

            return false;
        }
    }

    private class UpsertCollectionObjectAsyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            String collectionId = (String)args[0];
            String objectId = (String)args[1];
            PropertyContainer pc = (PropertyContainer)args[2];

            try {
                // Passes on the storage's own result; exceptions give false.
                return _storage.upsertCollectionObject(collectionId, objectId, pc);
            }
            catch(Exception e) {
                MLog.wtf("upsertCollectionObject ('" + collectionId + "','" + objectId + "',  ?) task failed", e);
            }

            return false;
        }
    }
}
