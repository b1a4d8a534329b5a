/*
 * Sends users, instances and event batches to the cloud and fetches proximity data, each through
 * one blocking HTTP call made with the Apache client. The synchronous methods serialize the entity
 * through a Record builder, put its Base64 payload into a form field named payload, and map the
 * response status through HTTPs.getStatusCode; failures surface as MOCAException. Each
 * asynchronous variant wraps the matching synchronous call in an AsyncTask, which it stores in a
 * per-kind field under _lock after cancelling any unfinished task of that kind. Outcomes reach the
 * caller's MOCACallback from onPostExecute.
 */
package com.dortaro.moca.cloud;

import android.os.AsyncTask;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.core.User;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interacts with the MOCA Cloud infrastructure. This
 * interaction is based on HTTP service calls and process of serialization /
 * deserialization to process the data exchanged with the cloud.
 */
public final class Cloud {

    // Singleton instance
    private static Cloud _cloud = null;

    /**
     * Synchronizing on the class object makes the null check and the creation one step, so threads
     * calling at once still share one instance and therefore one _lock and one set of task fields.
     */
    public static Cloud get() {
        synchronized (Cloud.class) {
            if (_cloud == null) {
                _cloud = new Cloud();
            }
            return _cloud;
        }
    }

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private Cloud() {
    }

    /**
     * Uploads the user profile to the cloud and asynchronously invokes the
     * callback function to notify success/failure of the upload.
     * 
     * @param user
     *            the user profile
     * @param callback
     *            the callback to be invoked upon success/failure.
     */
    public void uploadUser(User user, MOCACallback<MOCAUser> callback) {
        // Holding _lock makes checking, cancelling and replacing _uploadUserTask atomic, and the
        // other async methods use the same lock. A call made while an earlier user upload is
        // pending or running cancels it, and AsyncTask then skips that task's onPostExecute, so
        // the earlier callback receives neither success nor failure.
        synchronized (_lock) {
            if (_uploadUserTask != null
                    && _uploadUserTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    // WARNING: this may kill the task and possibly leave the
                    // cloud in an inconsistent state
                    _uploadUserTask.cancel(true);
                } catch (Throwable t) {
                    // ignore
                } finally {
                    _uploadUserTask = null;
                }
            }
            // execute() returns the task itself, which is kept so the next call can check its
            // status.
            _uploadUserTask = new UploadUserAsyncTask(user, callback)
                    .execute();
        }
    }
    
    /**
     * Uploads the instance profile to the cloud and asynchronously invokes the
     * callback function to notify success/failure of the upload.
     * 
     * @param instance
     *            the instance profile
     * @param callback
     *            the callback to be invoked upon success/failure.
     */
    public void uploadInstance(Instance instance, MOCACallback<MOCAInstance> callback) {
        // Same cancel-then-replace pattern as uploadUser, tracked in _uploadInstanceTask; tasks of
        // different kinds never cancel each other.
        synchronized (_lock) {
            if (_uploadInstanceTask != null
                    && _uploadInstanceTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    // WARNING: this may kill the task and possibly leave the
                    // cloud in an inconsistent state
                    _uploadInstanceTask.cancel(true);
                } catch (Throwable t) {
                    // ignore
                } finally {
                    _uploadInstanceTask = null;
                }
            }
            _uploadInstanceTask = new UploadInstanceAsyncTask(instance, callback)
                    .execute();
        }
    }

    /**
     * Uploads the given instance profile immediately to the cloud.
     * 
     * @param instance
     *            the instance profile to be uploaded.
     */
    public void uploadInstance(Instance instance) throws MOCAException {
        // Checked only when assertions are enabled; otherwise a null instance fails at serialize()
        // with a NullPointerException.
        assert instance != null;
        PropertyContainer pc = instance.serialize();
        // Blocks the calling thread for the whole round trip. The instance id becomes the last
        // path segment of the entity URL, and uploadEntity returns normally only on a 2xx status.
        uploadEntity(URLs.putEntityURL(instance.getId()), pc);
    }

    /**
     * Uploads the given user profile immediately to the cloud.
     * 
     * @param user
     *            the user profile to be uploaded.
     */
    public void uploadUser(User user) throws MOCAException {
        // Checked only when assertions are enabled; otherwise a null user fails at serialize().
        assert user != null;
        PropertyContainer pc = user.serialize();
        // Same path as uploadInstance(Instance): the user id selects the entity URL and
        // uploadEntity throws on any non-2xx status.
        uploadEntity(URLs.putEntityURL(user.getId()), pc);
    }

    /**
     * Issues an ASYNC call to MOCA API Cloud to upload events.
     * 
     * @param events
     * @param callback
     */
    public void uploadEvents(List<Event> events, MOCACallback<List<Event>> callback) {
        // Same cancel-then-replace pattern, tracked in _uploadEventsTask; the task keeps the
        // caller's list object itself rather than a copy of it.
        synchronized (_lock) {
            if (_uploadEventsTask != null
                    && _uploadEventsTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    // WARNING: this may kill the task and possibly leave the
                    // cloud in an inconsistent state
                    _uploadEventsTask.cancel(true);
                } catch (Throwable t) {
                    // ignore
                } finally {
                    _uploadEventsTask = null;
                }
            }
            _uploadEventsTask = new UploadEventsAsyncTask(events, callback)
                    .execute();
        }
    }

    /**
     * Issues an ASYNC call to MOCA API Cloud
     * 
     * @param digest
     * @param callback
     */
    public void sync(String digest, MOCACallback<ProximityData> callback) {
        // Same pattern for proximity sync, so a newer digest request cancels an older one that is
        // still running.
        synchronized (_lock) {
            if (_syncTask != null
                    && _syncTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    // WARNING: this may kill the task and possibly leave the
                    // cloud in an inconsistent state
                    _syncTask.cancel(true);
                } catch (Throwable t) {
                    // ignore
                } finally {
                    _syncTask = null;
                }
            }
            _syncTask = new SyncProximityAsyncTask(digest, callback).execute();
        }
    }

    /**
     * Issues a synchronous call to MOCA API Cloud
     * 
     * @param digest
     */
    public ProximityData sync(String digest) throws MOCAException, JSONException {
        // getJsonResource returns null for a 304 status, and this passes the null on to mean the
        // data for this digest has not changed.
        JSONObject payload = getJsonResource(URLs.getProximityDataURL(digest));
        if (payload != null) {
            return new ProximityData(payload);
        }
        return null;
    }

    /**
     * Issues a synchronous call to MOCA API Cloud
     * 
     * @param events
     */
    public HTTPs.StatusCode uploadEvents(List<Event> events) throws MOCAException {
        // Unlike the entity uploads, this returns the mapped status instead of throwing on HTTP
        // errors, so callers must check for Success. An empty list still throws, because
        // buildAsArray rejects it and the resulting IllegalStateException is wrapped as an
        // HTTPError MOCAException.
        assert events != null;
        return uploadEvents(URLs.postEventsURL(), events);
    }
    
    /**
     * Performs one GET carrying only the application-key header and decodes a 2xx body as UTF-8
     * JSON. A 2xx yields the parsed object and a 304 yields null. A status of 0, 408 or 5xx throws
     * HTTPServerError, and every other status throws HTTPClientError.
     */
    private JSONObject getJsonResource(String url) throws MOCAException, JSONException {
        try {
            // A new client and context are created for each call, so no connection pool or cookie
            // store is shared between requests.
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext httpCtx = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(url);
            // Limits only connection setup to CONNECTION_TIMEOUT_MS, set on this request's own
            // params.
            HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);
            HTTPs.setMOCAHeaders(httpGet); // set HTTP headers
            HttpResponse response = httpClient.execute(httpGet, httpCtx);
            int status = response.getStatusLine().getStatusCode();
            HTTPs.StatusCode mocaCode = HTTPs.getStatusCode(status);
            if (mocaCode == HTTPs.StatusCode.Success) {
                InputStream is = response.getEntity().getContent();
                StringWriter writer = new StringWriter();
                // The finally closes the stream even if decoding throws.
                try {
                    copyStream(is, writer, "UTF-8");
                } finally {
                    is.close();
                }
                String payload = writer.toString();
                return new JSONObject(payload);
            } else if (mocaCode == HTTPs.StatusCode.SuccessNotModified) {
                return null;
            } else if (mocaCode == HTTPs.StatusCode.ErrorAndRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");
            } else if (mocaCode == HTTPs.StatusCode.ErrorAndNoRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "get resource failed due to client error");
            } else {
                // All four StatusCode values are handled above, so this is not reached with the
                // current enum; if it were, the catch-all below would wrap it as an HTTPError
                // MOCAException.
                throw new IllegalStateException("This cannot happen, MocaCode=" + mocaCode);        
            }
        } catch (JSONException je) {
            // JSONException and MOCAException are rethrown before the catch-all Exception clause,
            // so they reach the caller as they are and are not wrapped a second time.
            throw je;
        } catch (MOCAException me) {
            throw me;
        }
        catch (HttpHostConnectException e) {
            // A refused or unreachable host is reported as a client error, not as a retryable
            // server error.
            throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "Connection problem", e);
        }
        catch (Exception e) {
            // Any other failure, such as an I/O error or a connect timeout, becomes a generic
            // HTTPError that keeps the original as its cause.
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: "+e.getMessage(), e);
        }
    }

    private void uploadEntity(String url, PropertyContainer pc) throws MOCAException {

        try {
            
            // build() packs a single container as one msgpack map. Building inside the try lets
            // the catch-all below wrap an IOException from packing.
            Record record = Record.newBuilder().add(pc).build();

            HttpClient httpClient = new DefaultHttpClient();
            HttpContext httpCtx = new BasicHttpContext();
            HttpPut httpPut = new HttpPut(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The msgpack bytes travel Base64-encoded in one url-encoded form field, and the token
            // computed from the same payload goes into a header.
            nameValuePairs.add(new BasicNameValuePair("payload", record.getPayloadBase64()));
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpConnectionParams.setConnectionTimeout(httpPut.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);
            HTTPs.setMOCAHeaders(httpPut, record.getPayloadToken()); // set HTTP headers
            HttpResponse response = httpClient.execute(httpPut, httpCtx);
            int status = response.getStatusLine().getStatusCode();
            HTTPs.StatusCode mocaCode = HTTPs.getStatusCode(status);
            // Any 2xx completes the upload. A 304 is not matched here, so it reaches the else
            // branch, whose IllegalStateException the catch-all rethrows as an HTTPError.
            if (mocaCode == HTTPs.StatusCode.Success) {
                return;
            } else if (mocaCode == HTTPs.StatusCode.ErrorAndRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");
            } else if (mocaCode == HTTPs.StatusCode.ErrorAndNoRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload entity failed due to client error");
            } else {
                throw new IllegalStateException("This cannot happen, MocaCode=" + mocaCode);        
            }
        }
        catch (MOCAException me) {
            // Rethrown before the Exception clause so the error codes chosen above reach the
            // caller unwrapped.
            throw me;
        }
        catch (HttpHostConnectException e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "Connection problem", e);
        }
        catch (Exception e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: "+e.getMessage(), e);
        }
    }
    
    /**
     * Packs every event with buildAsArray, so even a single event is sent as a one-element msgpack
     * array, then POSTs it to the track URL. Any HTTP status is returned mapped rather than
     * thrown.
     */
    private HTTPs.StatusCode uploadEvents(String url, List<Event> events) throws MOCAException {
        // serialize Events onto a list of PropertyContainer. We'll have as
        // many PropertyContainers as there are number of events.
        try {
            Record.Builder builder = Record.newBuilder();
            for (Event e : events) {
                builder.add(e.serialize());
            }
            Record record = builder.buildAsArray();

            HttpClient httpClient = new DefaultHttpClient();
            HttpContext httpCtx = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("payload", record.getPayloadBase64()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);
            HTTPs.setMOCAHeaders(httpPost, record.getPayloadToken());
            
            HttpResponse response = httpClient.execute(httpPost, httpCtx);
            int status = response.getStatusLine().getStatusCode();
            return HTTPs.getStatusCode(status);
        }
        catch (HttpHostConnectException e) {
            // An unreachable host counts as retryable here, whereas getJsonResource and
            // uploadEntity turn it into an HTTPClientError exception.
            return HTTPs.StatusCode.ErrorAndRetry;
        }
        catch (Exception e) {
            // Covers packing errors, including the IllegalStateException for an empty list, as
            // well as other I/O failures.
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: "+e.getMessage(), e);
        }
    }

    /**
     * Runs the blocking uploadInstance(Instance) in the background and hands the outcome to the
     * callback. doInBackground returns either the instance or the caught throwable, so
     * onPostExecute can tell the two apart by type.
     */
    private class UploadInstanceAsyncTask extends AsyncTask<Object, Integer, Object> {

        private Instance _instance;
        private MOCACallback<MOCAInstance> _callback;

        public UploadInstanceAsyncTask(Instance instance, MOCACallback<MOCAInstance> callback) {
            _instance = instance;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                uploadInstance(_instance);
                return _instance;
            } catch (MOCAException e) {
            	MLog.e("upload profile to cloud failed", e.getMessage());
                return e;
            } catch (Throwable t) {
            	MLog.e("upload profile to cloud failed", t.getMessage());
                return t;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // MOCAException is tested before Throwable because it is also a Throwable. Any other
            // throwable is replaced by a new HTTPClientError without a cause, so its message
            // survives only in the log.
            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError,
                        "upload profile to cloud failed"));
            } else {
                // Success receives the stored instance, the same object that doInBackground
                // returned.
                _callback.success(_instance);
            }
        }
    }
    
    /**
     * Same structure as UploadInstanceAsyncTask, applied to user profiles through
     * uploadUser(User).
     */
    private class UploadUserAsyncTask extends AsyncTask<Object, Integer, Object> {

        private User _user;
        private MOCACallback<MOCAUser> _callback;

        public UploadUserAsyncTask(User user, MOCACallback<MOCAUser> callback) {
            _user = user;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                uploadUser(_user);
                return _user;
            } catch (MOCAException e) {
            	MLog.e("upload user profile to cloud failed", e.getMessage());
                return e;
            } catch (Throwable t) {
            	MLog.e("upload user profile to cloud failed", t.getMessage());
                return t;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError,
                        "upload user profile to cloud failed"));
            } else {
                _callback.success(_user);
            }
        }
    }

    /**
     * Treats every status other than Success as failure, including the ErrorAndRetry returned for
     * an unreachable host.
     */
    private class UploadEventsAsyncTask extends
            AsyncTask<Object, Integer, Object> {

        private List<Event> _events;
        private MOCACallback<List<Event>> _callback;

        public UploadEventsAsyncTask(List<Event> events,
                MOCACallback<List<Event>> callback) {
            _events = events;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                if (uploadEvents(_events) != HTTPs.StatusCode.Success) {
                    // A non-Success status is returned as a MOCAException rather than thrown, so
                    // it skips the log call below but still reaches the callback's failure.
                    return new MOCAException(MOCAException.ErrorCode.HTTPError, "upload events to cloud failed");
                }
                return _events;
            } catch (MOCAException e) {
            	MLog.e("upload events to cloud failed", e.getMessage());
                return e;
            } catch (Throwable t) {
            	MLog.e("upload events to cloud failed", t.getMessage());
                return t;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError,
                        "upload events to cloud failed"));
            } else {
                _callback.success(_events);
            }
        }
    }

    /**
     * Unlike the upload tasks, this one accepts null as a valid result: sync returns null on a
     * 304, and onPostExecute reports that as success(null).
     */
    private class SyncProximityAsyncTask extends
            AsyncTask<Object, Integer, Object> {
        private String _digest;
        private MOCACallback<ProximityData> _callback;

        public SyncProximityAsyncTask(String digest,
                MOCACallback<ProximityData> callback) {
            _digest = digest;
            _callback = callback;
        }

        protected Object doInBackground(Object... params) {
            try {
                return sync(_digest);
            } catch (MOCAException e) {
            	MLog.e("sync proximity data from cloud failed", e);
                return e;
            } catch (Throwable t) {
            	MLog.e("sync proximity data from cloud failed", t);
                return t;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) { // no result == no changes from cloud
                _callback.success(null);
            } else if (result instanceof MOCAException) {
            	MLog.e("SyncProximityAsyncTask error", result);
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
            	MLog.e("SyncProximityAsyncTask error", result);
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError,
                        "sync proximity data from cloud failed"));
            } else {
                // Any other non-null result is the ProximityData returned by sync(String).
                _callback.success((ProximityData) result);
            }
        }
    }
    
    // ---------------------------------------------------------
    //         PRIVATE VARIABLEs
    // ---------------------------------------------------------

    private Object _lock = new Object();

    /**
     * Each holds the most recent task of its kind and is read or replaced only while _lock is
     * held. A field stays set after its task finishes until the next call of that kind replaces
     * it.
     */
    private AsyncTask<?, ?, ?> _uploadInstanceTask;
    private AsyncTask<?, ?, ?> _uploadUserTask;
    private AsyncTask<?, ?, ?> _uploadEventsTask;
    private AsyncTask<?, ?, ?> _syncTask;
    
    /**
     * 4096 chars are read per call in copyLarge.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * A null encoding falls back to the platform default charset through copy(InputStream,
     * Writer), but getJsonResource always passes UTF-8. The char count returned by copy is
     * discarded.
     */
    private static void copyStream(InputStream input, Writer output, String encoding) throws IOException {
        if (encoding == null) {
        	copy(input, output);
        } else {
            InputStreamReader in = new InputStreamReader(input, encoding);
            copy(in, output);
        }
    }
    
    private static void copy(InputStream input, Writer output) throws IOException {
        InputStreamReader in = new InputStreamReader(input);
        copy(in, output);
    }

    
    /**
     * Returns -1 in place of any count above Integer.MAX_VALUE. For example, 3,000,000,000 chars
     * report -1, while 5,000 chars report 5000.
     */
    private static long copy(Reader input, Writer output) throws IOException {
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return count;
    }

    /**
     * Reads until read returns -1 and writes only the n chars filled on each pass. A pass can fill
     * fewer than 4096 chars, so writing the whole buffer would append stale chars. The writer is
     * neither flushed nor closed here.
     */
    private static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
