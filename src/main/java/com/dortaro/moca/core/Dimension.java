/*
 * Enumerates the standard property keys used by profiles and events. Each constant pairs the key
 * written into property containers with a data-type label. getName is what every lookup in these
 * files uses, so two constants with the same name address the same entry. Dotted names such as
 * "push.token" are single flat keys here, and nothing in this enum splits them.
 */
package com.dortaro.moca.core;

public enum Dimension {

    /**
     * EVENT_ID and ENTITY_ID share "_id", so in one container they read and write the same entry
     * and cannot hold different values.
     */
    EVENT_ID("_id", "string"),
    ENTITY_ID("_id", "string"),
    TYPE("type", "string"),
    TIMESTAMP("t", "long"),
    LOCAL_TIMESTAMP("lt", "long"),
    APP_KEY("appKey", "string"),
    APP_VERSION("appVersion", "string"),
    /**
     * BaseProfile.loadProperties accepts stored data only when this key is present.
     */
    INSTANCE_ID("instance", "string"),
    BIRTHDAY("birthDay", "long"),
    SESSION("session", "long"),
    SESSION_LENGTH("sessionLen", "long"),
    USER_ID("user", "string"),
    COUNTRY("country", "string"),
    LANG("lang", "string"),
    CARRIER("carrier", "string"),
    OS("os", "string"),
    OS_VERSION("osVersion", "string"),
    DEVICE_TYPE("deviceType", "string"),
    DEVICE_MODEL("deviceModel", "string"),
    DEVICE_NAME("deviceName", "string"),
    LOCATION_STATUS("locationStatus", "int"),
    PUSH_STATUS("pushStatus", "string"),
    MOCA_VERSION("mocaVersion", "string"),
    CAMPAIGN("campaign", "string"),
    SOURCE("source", "string"),
    IS_NEW_INSTANCE("isNew", "int"),
    VERB("verb", "string"),
    CATEGORY("category", "string"),
    ITEM("item", "string"),
    VALUE("value", "long"),
    APP_STATE("appState", "string"),
    /**
     * The "push." names are ordinary keys; grouping by prefix is only a naming convention.
     */
    PUSH_TOKEN("push.token", "string"),
    PUSH_BADGE("push.badge", "int"),
    PUSH_ENABLED("push.enabled", "bool"),
    PUSH_QUIET_TIME("push.quietTime", "string"),
    PUSH_ALIAS("push.alias", "string"),
    EXPERIENCE("experience", "string"),
    PLACE("place", "string"),
    ZONE("zone", "string"),
    BEACON("beacon", "string"),
    PROXIMITY("proximity", "string"),
    LAST_ACTION_T("action.lastT", "long"),
    LAST_SESSION_T("session.lastT", "long"),
    GEO_T("geo.timestamp", "long"),
    GEO_LATITUDE("geo.lat", "double"),
    GEO_LONGITUDE("geo.lon", "double"),
    GEO_ALTITUDE("geo.alt", "double"),
    GEO_ACCURACY("geo.accuracy", "double"),
    GEO_SPEED("geo.speed", "double"),
    GEO_HASH("geo.hash", "string"),
    GEO_ISO_COUNTRY("geo.country", "string"),
    GEO_REGION("geo.region", "string"),
    GEO_COUNTY("geo.county", "string"),
    GEO_POSTAL_CODE("geo.postalCode", "string"),
    GEO_CITY("geo.city", "string"),
    GEO_CITY_AREA("geo.cityArea", "string"),
    GEO_STREET_ADDRESS("geo.street", "string"),
    APP_NAME("appName", "string"),
    APP_BUNDLE_ID("app.bundleId", "string"),
    APP_VENDOR_ID("app.vendorId", "string"),
    PUSH_PROVIDER("push.provider", "string"),
    LOCAL_TIME_ZONE("ltz", "string"),
    CARRIER_COUNTRY("carrier.country", "string"),
    NEWTORK_NAME("network.name", "string"),
    NETWORK_COUNTRY("network.country", "string"),
    WIFI_NAME("wifi.name", "string"),
    CONNECTIVITY("connectivity", "string"),
    SUM_SESSION_LENGTHS("sumSessionLengths", "long"),
    PUSH_OPENED("push.numOpened", "long"),
    LAST_PUSH_T("push.lastT", "long"),
    /**
     * Entries typed "object" hold structured values rather than scalars.
     */
    TAGS("tags", "object"),
    BEACONS("beacons", "object"),
    PLACES("places", "object"),
    /**
     * The constant name and the stored key differ here, so data is found under "visits", not
     * "topLocations".
     */
    TOP_LOCATIONS("visits", "object"),
    BEACONS_VISIT("bh.visits", "long"),
    BEACONS_PASSERSBY("bh.passersby", "long"),
    BEACONS_ACTIONS_SENT("bh.actionsSent", "long"),
    /**
     * BaseProfile.serialize puts the whole custom property map under this key.
     */
    CUSTOM("custom", "object"),
    /**
     * Instance.getSymbolValue sends any symbol starting with "user." to the logged-in user, so
     * these keys are not read from the instance profile through that path.
     */
    USER_EMAIL("user.email", "string"),
    /**
     * This key is separate from BIRTHDAY ("birthDay"); the two never overwrite each other.
     */
    USER_BIRTH_DATE("user.birthDay", "long"),
    USER_LOGGED_IN("user.logged", "bool"),
    VISIT_DWELL_TIME("visit.dwellTime", "long"),
    AD_ID("adid", "string"),
    AD_TRACKING_ENABLED("ad.track", "bool");


    public String getName() {
        return _name;
    }

    /**
     * The label is only a string; nothing here checks stored values against it.
     */
    public String getDataType() {
        return _datatype;
    }

    private final String _name;
    private final String _datatype;

    private Dimension(String name, String datatype) {
        _name = name;
        _datatype = datatype;
    }

}
