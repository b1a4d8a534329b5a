package com.dortaro.moca;

import java.util.Date;

/**
 * A MOCAUser represents a person using the application.
 * It allows to add properties to define additional information about the user.
 */
public interface MOCAUser extends MOCAPropertyContainer {
    /**
     * Returns string identifying the user.
     */
    String getId();

    /**
     * Returns email of the user.
     */
    String getEmail();

    /**
     * Returns birth date of the user or null if no birth date information is available.
     */
    Date getBirthDate();

    /**
     * Tells if user is logged in or is still an anonymous user.
     */
    boolean isLoggedIn();

    /**
     * Resets user data and go back to anonymous user state.
     */
    void logout();

    /**
     * Updates user email address.
     *
     * @param email email of the user to store.
     */
    void setEmail(String email);

    /**
     * Updates user birth date.
     *
     * @param birthDate birth date of the user.
     */
    void setBirthDate(Date birthDate);

    /**
     * Saves the user in MOCA server.
     *
     * @param callback triggered when data is updated on server.
     */
    void save(MOCACallback<MOCAUser> callback);
}
