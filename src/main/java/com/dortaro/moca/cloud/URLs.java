package com.dortaro.moca.cloud;

/**
 * MOCA Cloud API URLs.
 */
public class URLs {

    public static final String MOCA_DEVICE_URL = "https://api-device.example/v2";

    /**
     * System property that points the SDK at another cloud address; MOCA_DEVICE_URL is the
     * default.
     */
    public static final String MOCA_DEVICE_URL_PROPERTY = "moca.DEVICE_URL";

    private static String deviceUrl() {
        // Read on every call, so setting the system property affects later requests without a
        // restart.
        return System.getProperty(MOCA_DEVICE_URL_PROPERTY, MOCA_DEVICE_URL);
    }

    public static String postEventsURL() {
        return deviceUrl() + "/track";
    }

    public static String putEntityURL(String entityId) {
        // entityId is appended as-is and must already be valid in a URL path.
        return deviceUrl() + "/entity/" + entityId;
    }

    public static String getProximityDataURL(String digest) {
        // The digest is appended as-is as the query value.
        return deviceUrl() + "/proximity/sync?digest=" + digest;
    }
}
