package com.dortaro.moca.utils;

import android.content.Context;

/**
 * The instance id: made once per installation and kept in the SDK's shared preferences.
 */
public final class AppIdentity {

    private static final String MOCA_INSTANCE_ID_KEY = "MOCA_INSTANCE_ID";

    private AppIdentity() {
    }

    /**
     * Synchronized so two concurrent first calls in the process cannot each store a different id.
     */
    public static synchronized String getOrCreateInstanceID(Context context) {
        String id = AndroidUtils.getSharedStringPreference(context, MOCA_INSTANCE_ID_KEY, null);
        // A cleared preference file gives the installation a new id.
        if (id == null) {
            id = UUIDs.newUUIDAsString();
            AndroidUtils.putSharedPreference(context, MOCA_INSTANCE_ID_KEY, id);
        }
        return id;
    }
}
