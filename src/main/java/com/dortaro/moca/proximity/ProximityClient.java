/*
 * Holds the latest proximity data set in memory and in shared preferences, and refreshes it from
 * the cloud on request. The constructor rebuilds the set from the cached JSON.
 * updateAndReturnLatestData checks connectivity and sends the cached digest to Cloud.sync. On a
 * null reply it keeps the local data; otherwise it replaces and persists the new set before
 * handing it to the caller's callback.
 */
package com.dortaro.moca.proximity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityClient {

    /**
     * Shared-preference key holding the raw JSON of the current data set.
     */
    static final String MOCA_PROXIMITY_CACHE_DATA_JSON = "MOCA_PROXIMITY_CACHE_DATA_JSON";

    private ProximityData _local;
    private Application _context;

    /**
     * Construct and initialize proximity client.
     * @param context
     */
    protected ProximityClient(Application context) {
        _context = context;
        // A missing or unparsable cache leaves _local null, which getLocalData and getLastDigest
        // both allow for.
        _local = readFromCache();
    }
    
    /**
     * Sync with cloud, parse return latest data
     * @param callback
     */
    public void updateAndReturnLatestData(final MOCACallback<ProximityData> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no connected active network the callback fails at once with NoInternetConnection
        // and no sync is attempted.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Cloud.get().sync(getLastDigest(), new MOCACallback<ProximityData>() {

                @Override
                public void success(ProximityData data) {
                    if (data == null) {
                        MLog.i("No changes in the cloud [KEEP]");
                        //there are no changes in the cloud, return last known local data
                        data = _local;
                    } else {
                        MLog.i("Proximity data fetched from cloud [UPDATE]");
                        //proximity data set has changed, make the update
                        setLocalData(data);
                    }
                    callback.success(data);
                }

                @Override
                public void failure(MOCAException e) {
                    callback.failure(e);
                }
            });
        } else {
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available"));
        }
    }

    /**
     * Return last known local proximity data.
     * @return
     */
    public ProximityData getLocalData() {
        // When nothing is cached, a fresh empty ProximityData is returned but not stored, so
        // callers never get null.
        return (_local != null ? _local : new ProximityData());
    }
    
    private ProximityData readFromCache() {
        String jsonStr = AndroidUtils.getSharedStringPreference(_context, MOCA_PROXIMITY_CACHE_DATA_JSON, null);
        if (jsonStr == null) {
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            return new ProximityData(jsonObj);
        } catch (JSONException e) {
            MLog.e("Error reading JSON from proximity cache. Recover and continue.", e);
            return null;
        }
    }
    
    private void setLocalData(ProximityData data) {
        _local = data;
        writeToCache(data);
    }
    
    private void writeToCache(ProximityData data) {
        // Stores the JSON the set was parsed from, so readFromCache can rebuild it with the same
        // digest.
        AndroidUtils.putSharedPreference(_context, MOCA_PROXIMITY_CACHE_DATA_JSON, data.toJSONString());
    }
    
    private String getLastDigest() {
        // A null digest is sent to the cloud when there is no local data.
        return _local != null ? _local.getDigest() : null;
    }
}
