package com.dortaro.moca;

import java.util.Set;

/**
 * Property container.
 */
public interface MOCAPropertyContainer {
    /**
     * Sets property of the object.
     *
     * @param key name of the property to save.
     * @param data user data to store under given key.
     */
    void setProperty(String key, Object data);


    /**
     * Generic getter for retrieving data from MOCA containers.
     *
     * <p>
     * Objects returned by this method depend on the type of the information stored in
     * container's storage.
     *
     * @param key Name of the property (attribute) we want to retrieve.
     *
     * @return Property. May return null if key isn't present in the container.
     */
    Object getProperty(String key);


    /**
     * Convenience getter for Long properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key Name of the property
     * @return property associated with the key as Long or null if key doesn't exist in the container
     */
    Long getLongProperty(String key);


    /**
     * Convenience getter for Integer properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key name of the property
     *
     * @return property associated with the key as Integer or null if key doesn't exist in the container
     */
    Integer getIntegerProperty(String key);


    /**
     * Convenience getter for String properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key name of the property
     *
     * @return property associated with the key as String or null if key doesn't exist in the container
     */
    String getStringProperty(String key);


    /**
     * Convenience getter for Float properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key name of the property
     *
     * @return property associated with the key as Float or null if key doesn't exist in the
     * container.
     */
    Float getFloatProperty(String key);


    /**
     * Convenience getter for Double properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key Name of the property.
     *
     * @return property associated with the key as Double or null if key doesn't exist in the container.
     */
    Double getDoubleProperty(String key);


    /**
     * Convenience getter for Boolean properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key Name of the property.
     *
     * @return property associated with the key as Boolean or null if key doesn't exist in the container.
     */
    Boolean getBoolProperty(String key);


    /**
     * Convenience getter for array properties.
     *
     * Note that it will return an array with entries of any object type contained.
     * For String arrays use {@link #getStringArrayProperty(String)} instead.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key Name of the property.
     *
     * @return property associated with the key as Object[] or null if key doesn't exist in the container.
     */
    Object[] getArrayProperty(String key);


    /**
     * Convenience getter for String array properties.
     *
     * @see MOCAPropertyContainer#getProperty(String key)
     *
     * @param key name of the property.
     *
     * @return property associated with the key as String[] or null if key doesn't exist in the
     * container.
     */
    String[] getStringArrayProperty(String key);

    /**
     * Return set of property names as recognized by the property container.
     */
    Set<String> propertySet();

    /**
     * Returns true if container contains property with given key.
     */
    boolean containsProperty(String key);

}
