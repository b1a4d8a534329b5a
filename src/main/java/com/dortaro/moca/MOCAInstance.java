package com.dortaro.moca;

import java.util.Date;
import java.util.Set;

/**
 * A MOCAInstance represents an instance of the App running on a particular device
 * and associated to a single user.
 * It allows to add tags to define additional information
 * about the instance.
 */
public interface MOCAInstance extends MOCAPropertyContainer {

    /**
     * Identifier of the instance.
     */
    String getId();

    /**
     * Associated user.
     *
     * @see MOCAInstance#login(String)
     */
    MOCAUser getUser();

    /**
     * The number of sessions that happened with that instance.
     */
    long getSessionNumber();

    /**
     * Returns the instance birthday.
     */
    Date getBirthDay();

    /**
     * Associates current instance with user identified by provided id.
     *
     * @param userId Id of the user to assign
     * @return The user assigned.
     */
    MOCAUser login(String userId);

    /**
     * Returns a set of tags associated with this instance.
     *
     * @return Returns Instance's Tags.
     */
    Set<MOCATag> getTags();

    /**
     * Adds a tag to the instance
     * @param name a name of the tag
     */
    void addTag(String name);

    /**
     * Adds a tag to the instance
     * @param name a name of the tag
     * @param value a value of the tag
     */
    void addTag(String name, String value);

    /**
     * Tells if a tag with the given name is associated with this instance.
     *
     * @param name name of searched tag
     * @return true if tag with given name exists
     */

    boolean containsTag(String name);

    /**
     * Returns the value of the tag with the given name.
     *
     * @param name Name of the tag we want to retrieve.
     */
    Double getTagValue(String name);


    /**
     * Updates the instance in MOCA server.
     *
     * @param callback triggered when instance is created/updated.
     */
    void save(MOCACallback<MOCAInstance> callback);
}
