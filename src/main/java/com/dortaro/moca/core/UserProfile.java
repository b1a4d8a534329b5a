/*
 * Profile whose storage id is the user id prefixed with "user-".
 */
package com.dortaro.moca.core;

public class UserProfile extends BaseProfile {

    protected UserProfile(StorageManager storage, String userId) {
        super(storage, "user-" + userId);
    }
}
