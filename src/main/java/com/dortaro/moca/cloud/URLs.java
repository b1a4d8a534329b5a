package com.dortaro.moca.cloud;

/**
 * MOCA Cloud API URLs.
 */
public class URLs {

    public static final String MOCA_DEVICE_URL = "https://api-device.example/v2";

    public static String postEventsURL() {
        return MOCA_DEVICE_URL + "/track";
    }

    public static String putEntityURL(String entityId) {
        return MOCA_DEVICE_URL + "/entity/" + entityId;
    }

    public static String getProximityDataURL(String digest) {
        return MOCA_DEVICE_URL + "/proximity/sync?digest=" + digest;
    }
}
