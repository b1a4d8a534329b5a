package com.dortaro.moca.push;

/**
 * Intent actions of the push components.
 */
public interface PushConstants {
    /**
     * Asks PushService to start the push registration.
     */
    String ACTION_START_REGISTRATION = "com.dortaro.moca.push.ACTION_START_REGISTRATION";
}
