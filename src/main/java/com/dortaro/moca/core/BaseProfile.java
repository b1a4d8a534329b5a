/*
 * Keeps two property sets for a profile: automatic ones keyed by Dimension names, and custom ones
 * keyed by free strings. Each set is mirrored to its own storage container, named from the prefix.
 * Reads are served from memory. Writes change memory first and then queue an asynchronous store
 * write. Stored values only come into memory through loadProperties and loadCustomProperties.
 * serialize merges both sets into one container, with the custom set nested under
 * Dimension.CUSTOM.
 */
package com.dortaro.moca.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BaseProfile {

    private String _autoContainer;
    private String _customContainer;
    private PropertyContainer _props;
    private PropertyContainer _customProps;
    private StorageManager _storage;


    protected BaseProfile(StorageManager storage, String containerPrefix) {

        _storage = storage;
        // For example, prefix "x" gives the containers "x-profile" and "x-custom-profile".
        _autoContainer = containerPrefix + "-profile";
        _customContainer = containerPrefix + "-custom-profile";
        _props = new PropertyContainer();
        _customProps = new PropertyContainer();

    }

    public boolean loadProperties() throws IOException {


        final PropertyContainer pc = _storage.loadProperties(_autoContainer);
        // Stored data is adopted only if it is non-empty and holds INSTANCE_ID. Otherwise the
        // in-memory set is kept, and false tells the caller that nothing usable was loaded.
        if (pc.size() > 0 && pc.containsProperty(Dimension.INSTANCE_ID)) {
            _props = pc;
            return true;
        }
        return false;
    }


    public void loadCustomProperties() throws IOException {

        // Unlike loadProperties, this replaces the custom set with whatever storage returns, with
        // no check.
        _customProps = _storage.loadProperties(_customContainer);

    }

    /**
     * Returns existing values of properties with given keys.
     */
    public Map<Dimension, Object> getPropertiesForKeys(Dimension ... dim) {

        // Only dimensions that are present get an entry, so a missing key is absent from the map
        // rather than mapped to null.
        Map<Dimension, Object> result = new HashMap<Dimension, Object>();
        for (Dimension d : dim) {
            String dimName = d.getName();
            if (_props.containsProperty(dimName)) {
                Object value = _props.getProperty(dimName);
                result.put(d, value);
            }
        }

        return result;
    }

    public long getLongProperty(Dimension dim) {
        // Returns 0 when the property is absent.
        return _props.getLongProperty(dim, 0);
    }

    public String getStringProperty(Dimension dim) {
        return _props.getStringProperty(dim);
    }

    public void setProperty(Dimension dim, Object value) {
        setProperty(dim, value, true);
    }

    /**
     * With persist false only memory changes, and a later load would lose the value unless
     * persistAutoProperties writes the whole set.
     */
    public void setProperty(Dimension dim, Object value, boolean persist)  {
        _props.setProperty(dim, value);
        if (persist) {
            _storage.setPropertyAsync(_autoContainer, dim, value);
        }
    }

    public void setCustomProperty(String key, Object value) {
        // Blank keys such as "  " are rejected before anything reaches memory or storage.
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("Custom property key must not be null or empty");
        }
        _customProps.setProperty(key, value);
        _storage.setPropertyAsync(_customContainer, key, value);
    }

    public Object getCustomProperty(String key) {
        return _customProps.getProperty(key);
    }

    public Object getCustomProperty(Dimension dim) {
        return _customProps.getProperty(dim.getName());
    }

    public Set<String> customPropertySet() {
        return _customProps.propertySet();
    }

    public boolean containsCustomProperty(String key) {
        return _customProps.containsProperty(key);
    }

    public Object getProperty(String key) {
        return _props.getProperty(key);
    }

    public Object getProperty(Dimension dim) {
        return _props.getProperty(dim.getName());
    }

    public Set<String> propertySet() {
        return _props.propertySet();
    }

    public boolean containsProperty(String key) {
        return _props.containsProperty(key);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BaseProfile {\n");
        sb.append("/* ---- auto ---- */\n");
        sb.append(_props.toString());
        sb.append("/* ---- custom ---- */\n");
        sb.append(_customProps.toString());
        sb.append("\n}\n");
        return sb.toString();
    }

    public PropertyContainer serialize() {
        PropertyContainer result = new PropertyContainer();
        result.putAll(_props);
        // The custom set is nested as one value under the "custom" key and set after putAll, so it
        // overrides any automatic property with that name.
        result.setProperty(Dimension.CUSTOM, _customProps.asValueMap());
        return result;
    }

    protected void persistAutoProperties() {
        // Writes the whole automatic set in one asynchronous call, covering values set earlier
        // with persist false.
        _storage.setPropertiesAsync(_autoContainer, _props);
    }

}
