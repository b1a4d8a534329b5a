/*
 * Shared JSON key names and trigger type names used to parse triggers; classes that implement this
 * interface, such as BaseTrigger, can use them unqualified.
 */
package com.dortaro.moca.proximity.trigger;

public interface TriggerConstants {
    /**
     * TriggerFactory declares its own type key with a different value and reads the type under
     * that key.
     */
    static final String MOCA_TRIGGER_TYPE_KEY = "type";
    static final String MOCA_TRIGGER_BEACON_ID_KEY = "beaconId";
    static final String MOCA_TRIGGER_PLACE_ID_KEY = "placeId";
    static final String MOCA_TRIGGER_ZONE_ID_KEY = "zoneId";
    static final String MOCA_TRIGGER_PROXIMITY_KEY = "proximity";
    static final String MOCA_TRIGGER_ACCURACY_KEY = "accuracy";
    static final String MOCA_TRIGGER_COMPOSITE_LIST_KEY = "list";
    static final String MOCA_TRIGGER_CUSTOM_ATTR_KEY = "customAttribute";

    /**
     * TriggerFactory compares types against its own copies of these names, which hold the same
     * values, and ignores case.
     */
    static final String MOCA_TRIGGER_TYPE_ENTER_PLACE = "EnterPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_PLACE = "ExitPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_ZONE = "EnterZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_ZONE = "ExitZoneTrigger";
    /**
     * Each of these beacon types maps to one of two classes, depending on whether a proximity is
     * present.
     */
    static final String MOCA_TRIGGER_TYPE_ENTER_BEACON = "EnterBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_BEACON = "ExitBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_BEACON_PROXIMITY = "BeaconProximityTrigger";
    static final String MOCA_TRIGGER_TYPE_CUSTOM = "CustomTrigger";
    static final String MOCA_TRIGGER_TYPE_COMPOSITE = "CompositeTrigger";

}
