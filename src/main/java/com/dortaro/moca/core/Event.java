/*
 * Builds an analytics event as a property container. At construction it is stamped with an id,
 * type, times, app and instance identity, session and user, all taken from the current MOCA
 * instance. Callers then chain setters to add verb, category, item, value and custom attributes.
 * serialize hands out an immutable wrapper. The PropertyContainer constructor wraps existing data
 * with no stamping or checks.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.UUIDs;

import java.util.Map;

public class Event {

    private PropertyContainer _props;

    public static Event create(String eventType, Map<Dimension, Object> properties) {
        return new Event(eventType, properties);
    }

    public static Event create(String eventType) {
        return new Event(eventType);
    }

    protected static Event create(PropertyContainer props) {
        return new Event(props);
    }

    protected Event(String eventType) {

        if (eventType == null) {
            throw new IllegalArgumentException("Event type must not be null");
        }

        // Creating an event throws IllegalStateException while MOCA.getInstance returns null.
        MOCAInstance ii = MOCA.getInstance();
        if (ii == null) {
            throw new IllegalStateException("Instance is not available");
        }

        _props = new PropertyContainer();
        String eventId = UUIDs.newUUIDAsStringBase64();
        _props.setProperty(Dimension.EVENT_ID, eventId);
        _props.setProperty(Dimension.TYPE, eventType);
        // TIMESTAMP is epoch milliseconds, while LOCAL_TIMESTAMP comes from SystemInfo; both are
        // taken at construction.
        _props.setProperty(Dimension.TIMESTAMP, System.currentTimeMillis());
        _props.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());
        _props.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        _props.setProperty(Dimension.APP_VERSION, SystemInfo.getAppVersion());
        _props.setProperty(Dimension.INSTANCE_ID, ii.getId());
        _props.setProperty(Dimension.SESSION, ii.getSessionNumber());
        _props.setProperty(Dimension.BIRTHDAY, ii.getBirthDay().getTime());
        MOCAUser u = ii.getUser();
        // The key is always written, with a null value when no user is returned.
        _props.setProperty(Dimension.USER_ID, u != null ? u.getId() : null);
    }

    protected Event(String eventType, Map<Dimension, Object> properties) {
        // Caller properties are applied after stamping, so they override stamped values such as
        // TIMESTAMP or EVENT_ID.
        this(eventType);
        if (properties != null) {
            setAll(properties);
        }
    }

    protected Event(PropertyContainer props) {
        // The given container is used as it is, without validation or stamping.
        _props = props;
    }

    protected Object get(Dimension d)  {
        return _props.getProperty(d);
    }

    protected String getString(Dimension d)  {
        return _props.getStringProperty(d.getName());
    }

    protected void setAll(final Map<Dimension, Object> properties) {
        for (Map.Entry<Dimension, Object> e : properties.entrySet()) {
            _props.setProperty(e.getKey(), e.getValue());
        }
    }

    public String getId() {
        return _props.getStringProperty(Dimension.EVENT_ID);
    }

    public Long getTimestamp() {
        // Returns 0 when the event has no timestamp.
        return _props.getLongProperty(Dimension.TIMESTAMP, 0);
    }

    public Event setVerb(String verb) {
        _props.setProperty(Dimension.VERB, verb);
        return this;
    }

    public Event setCategory(String category) {
        _props.setProperty(Dimension.CATEGORY, category);
        return this;
    }

    public Event setItem(String item) {
        _props.setProperty(Dimension.ITEM, item);
        return this;
    }

    public Event setValue(long value) {
        _props.setProperty(Dimension.VALUE, value);
        return this;
    }

    public Event setCustomProperties(final Map<String, Object> attrs) {
        // A null map throws NullPointerException here.
        for (Map.Entry<String, Object> e : attrs.entrySet()) {
            setCustomProperty(e.getKey(), e.getValue());
        }
        return this;
    }

    public Event setCustomProperty(String key, Object value) {
        // Custom keys get a "c:" prefix, so setCustomProperty("value", 5) stores "c:value" and
        // cannot collide with the standard VALUE key.
        final String customKey = "c:" + key;
        _props.setProperty(customKey, value);
        return this;
    }

    public PropertyContainer serialize() {
        // Each call returns a fresh wrapper, and any write through it throws
        // IllegalStateException.
        return new ImmutablePropertyContainer(_props);
    }

}
