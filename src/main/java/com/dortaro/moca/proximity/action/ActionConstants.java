/*
 * Shared string names for reading actions from JSON: field keys inside an action object, and the
 * type names that select a subclass. BaseAction implements this interface, so every action class
 * uses these names without qualification. As interface fields they are implicitly public, static
 * and final.
 */
package com.dortaro.moca.proximity.action;

/**
 * Action deserialization constants.
 */
public interface ActionConstants {

    final String MOCA_ACTION_TYPE_KEY = "type";
    final String MOCA_ACTION_CONTENT_KEY = "content";
    /**
     * Key of the fallback entry, used both in the content map and in the background alert map when
     * the device language has no entry.
     */
    final String MOCA_ACTION_CONTENT_DEFAULT_KEY = "default";
    final String MOCA_ACTION_TAG_NAME_KEY = "tagName";
    final String MOCA_ACTION_TAG_VALUE_KEY = "actionValue";
    final String MOCA_ACTION_CUSTOM_ATTR_KEY = "customArgument";
    /**
     * CompositeAction requires a non-empty array under this key.
     */
    final String MOCA_COMPOSITE_ACTION_LIST_KEY = "list";
    /**
     * ShowCardAction reads this key from the JSON object or from the content map.
     */
    final String MOCA_ACTION_CARD_PROVIDER_KEY = "cardProvider";

    static final String MOCA_ACTION_TYPE_PLAY_VIDEO = "ShowVideoAction";
    static final String MOCA_ACTION_TYPE_PLAY_SOUND = "PlaySoundAction";
    static final String MOCA_ACTION_TYPE_SHOW_IMAGE = "ShowImageAction";
    static final String MOCA_ACTION_TYPE_SEND_LOCAL_PUSH = "SendLocalMessageAction";
    static final String MOCA_ACTION_TYPE_TAG = "TagAction";
    static final String MOCA_ACTION_TYPE_OPEN_URL = "OpenUrlAction";
    static final String MOCA_ACTION_TYPE_CUSTOM = "CustomAction";
    static final String MOCA_ACTION_TYPE_COMPOSITE = "CompositeAction";
    static final String MOCA_ACTION_TYPE_SHOW_CARD = "ShowCardAction";
}
