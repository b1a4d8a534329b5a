package com.dortaro.moca.utils;

/**
 * Commonly used String constants. Primarily, list of tokens used as keys for {@link
 * org.json.JSONObject} key/value pairs, to reduce typos in code.
 */
public class Tokens {

    /**
     * Key in JSON dictionary to refer to a property container object's type
     */
    public static final String PROPERTY_CONTAINER_TYPE_KEY = "_type";

    /**
     * Key in JSON dictionary to refer to a property container object itself
     */
    public static final String PROPERTY_CONTAINER_OBJECT_KEY = "_object";

    /**
     * Key in JSON dictionary to refer to a property container object's properties
     */
    public static final String PROPERTY_CONTAINER_PROPERTIES_KEY = "_properties";

    /**
     * Value in JSON dictionary considered to mean property holds a String value
     */
    public static final String PROPERTY_CONTAINER_STRING_TYPE_VALUE = "string";

    /**
     * Value in JSON dictionary considered to mean property holds a null value
     */
    public static final String PROPERTY_CONTAINER_NULL_TYPE_VALUE = "null";

    /**
     * Value in JSON dictionary considered to mean property holds a boolean value
     */
    public static final String PROPERTY_CONTAINER_BOOL_TYPE_VALUE = "boolean";

    /**
     * Value in JSON dictionary considered to mean property holds 'true' value
     */
    public static final String PROPERTY_CONTAINER_TRUE_BOOL_VALUE = "true";

    /**
     * Value in JSON dictionary considered to mean property holds 'false' value
     */
    public static final String PROPERTY_CONTAINER_FALSE_BOOL_VALUE = "false";

    /**
     * Value in JSON dictionary considered to mean property holds an integer value
     */
    public static final String PROPERTY_CONTAINER_INTEGER_TYPE_VALUE = "integer";

    /**
     * Value in JSON dictionary considered to mean property holds a long value
     */
    public static final String PROPERTY_CONTAINER_LONG_TYPE_VALUE = "long";

    /**
     * Value in JSON dictionary considered to mean property holds a double value
     */
    public static final String PROPERTY_CONTAINER_DOUBLE_TYPE_VALUE = "double";

    /**
     * Value in JSON dictionary considered to mean property holds a float value
     */
    public static final String PROPERTY_CONTAINER_FLOAT_TYPE_VALUE = "float";

    /**
     * Value in JSON dictionary considered to mean property holds a timestamp value
     */
    public static final String PROPERTY_CONTAINER_TIMESTAMP_TYPE_VALUE = "timestamp";

    /**
     * Value in JSON dictionary considered to mean property holds a geolocation value
     */
    public static final String PROPERTY_CONTAINER_LOCATION_TYPE_VALUE = "geolocation";

    /**
     * Key in JSON dictionary to refer to a geolocation property's latitude value
     */
    public static final String PROPERTY_CONTAINER_LOCATION_LATITUDE_FIELD = "_latitude";

    /**
     * Key in JSON dictionary to refer to a geolocation property's longitude value
     */
    public static final String PROPERTY_CONTAINER_LOCATION_LONGITUDE_FIELD = "_longitude";

    /**
     * Key in JSON dictionary to refer to an instance object's type
     */
    public static final String INSTANCE_TYPE_KEY = "_type";

    /**
     * Value in JSON dictionary considered to mean an object is an instance
     */
    public static final String INSTANCE_TYPE_VALUE = "instance";

    /**
     * Object key-value pair in JSON dictionary, with key=_object, and value=the instance itself
     */
    public static final String INSTANCE_OBJECT_KEY = "_object";

    /**
     * Properties key-value pair in JSON dictionary, with key=_properties, and value=the instance's
     * properties object
     */
    public static final String INSTANCE_PROPERTIES_KEY = "_properties";

    /**
     * Identifier key-value pair in JSON dictionary, with key=_identifier, and value=the instance's
     * identifier object
     */
    public static final String INSTANCE_IDENTIFIER_KEY = "_identifier";

    /**
     * Key in JSON dictionary to refer to a user profile object's type
     */
    public static final String USER_TYPE_KEY = "_type";

    /**
     * Value in JSON dictionary considered to mean an object is a user profile
     */
    public static final String USER_TYPE_VALUE = "user";

    /**
     * Object key-value pair in JSON dictionary, with key=_object, and value=the user profile itself
     */
    public static final String USER_OBJECT_KEY = "_object";

    /**
     * Properties key-value pair in JSON dictionary, with key=_properties, and value=the user profile's
     * properties object
     */
    public static final String USER_PROPERTIES_KEY = "_properties";

    /**
     * Identifier key-value pair in JSON dictionary, with key=_identifier, and value=the user profile's
     * identifier object
     */
    public static final String USER_IDENTIFIER_KEY = "_identifier";

    /**
     * Key in JSON dictionary to refer to an event object's type
     */
    public static final String EVENT_TYPE_KEY = "_type";

    /**
     * Value in JSON dictionary considered to mean an object is an event
     */
    public static final String EVENT_TYPE_VALUE = "event";

    /**
     * Object key-value pair in JSON dictionary, with key=_object, and value=the event itself
     */
    public static final String EVENT_OBJECT_KEY = "_object";

    /**
     * Properties key-value pair in JSON dictionary, with key=_properties, and value=the event's
     * properties object
     */
    public static final String EVENT_PROPERTIES_KEY = "_properties";

    /**
     * Identifier key-value pair in JSON dictionary, with key=_identifier, and value=the event's
     * identifier object
     */
    public static final String EVENT_IDENTIFIER_KEY = "_identifier";

    /**
     * Timestamp (as UTC) key-value pair in JSON dictionary, with key=_timestamp, and value=the event's
     * timestamp object
     */
    public static final String EVENT_TIMESTAMP_KEY = "_timestamp";

    /**
     * Timestamp (as Local) key-value pair in JSON dictionary, with key=_local_timestamp, and
     * value=the event's local timestamp object
     */
    public static final String EVENT_LOCAL_TIMESTAMP_KEY = "_local_timestamp";

    /**
     * Verb key-value pair in JSON dictionary, with key=_verb, and value=the event's verb object
     */
    public static final String EVENT_VERB_KEY = "_verb";

    /**
     * The name of the "item" field of an event
     */
    public static final String EVENT_ITEM_KEY = "_item";

    /**
     * The name of the "category" field of an event
     */
    public static final String EVENT_CATEGORY_KEY = "_category";

    /**
     * The name of the "value" field of an event
     */
    public static final String EVENT_VALUE_KEY = "_value";

    /**
     * The name of the "application id" field of an event
     */
    public static final String EVENT_APPLICATION_KEY = "_app_id";

    /**
     * The name of the "instance id" field of an event
     */
    public static final String EVENT_INSTANCE_KEY = "_instance_id";

    /**
     * The name of the "user id" field of an event
     */
    public static final String EVENT_USER_KEY = "_user_id";

    /**
     * The name of the "os name" field of an event
     */
    public static final String EVENT_OS_NAME_KEY = "_os_name";

    /**
     * The name of the "os version" field of an event
     */
    public static final String EVENT_OS_VERSION_KEY = "_os_version";

    /**
     * The name of the "device type" field of an event
     */
    public static final String EVENT_DEVICE_TYPE_KEY = "_device_type";

    /**
     * The name of the "device model" field of an event
     */
    public static final String EVENT_DEVICE_MODEL_KEY = "_device_model";

    /**
     * The name of the "country" field of an event
     */
    public static final String EVENT_COUNTRY_KEY = "_country";

    /**
     * The name of the "lang" field of an event
     */
    public static final String EVENT_LANG_KEY = "_lang";
}
