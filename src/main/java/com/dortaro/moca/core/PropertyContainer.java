/*
 * Maps string keys to msgpack Values. Setters encode objects through PropertyCodec, and getters
 * decode them and coerce the result to the requested type, returning null or a default when a key
 * is missing or the type does not fit. Dimension overloads simply use dim.getName() as the key.
 * The copy constructor, the map constructor and asValueMap share the backing map instead of
 * copying it.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCAPropertyContainer;
import com.dortaro.moca.utils.PropertyCodec;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

public class PropertyContainer implements MOCAPropertyContainer, Serializable {

    /**
     * Every write encodes through PropertyCodec and every read decodes, so callers see plain Java
     * objects.
     */
    private Map<String, Value> _properties;

    public PropertyContainer() {
        _properties = new HashMap<String, Value>();
    }

    public PropertyContainer(int capacity) {
        _properties = new HashMap<String, Value>(capacity);
    }

    protected PropertyContainer(PropertyContainer p) {
        // Shares the other container's map instead of copying it, so writes through either
        // container are seen by both.
        _properties = p._properties;
    }

    public PropertyContainer(Map<String, Value> properties) {
        // The given map is used as is, not copied.
        _properties = properties;
    }

    public static PropertyContainer fromObjectMap(Map<String, Object> properties) {
        // Sized to the input, and each entry is encoded one by one through setProperty.
        PropertyContainer pc = new PropertyContainer(properties.size());
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            pc.setProperty(e.getKey(), e.getValue());
        }
        return pc;
    }

    @Override
    public void setProperty(String key, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        // An existing key is replaced.
        _properties.put(key, v);
    }

    public void setProperty(Dimension dim, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        _properties.put(dim.getName(), v);
    }

    @Override
    public Object getProperty(String key) {
        Value v =_properties.get(key);
        // A missing key gives null from the map, and that null is then passed to the codec.
        return PropertyCodec.valueToObject(v);
    }

    public Object getProperty(Dimension d) {
        return getProperty(d.getName());
    }

    @Override
    public Set<String> propertySet() {
        // This is the live key set of the backing map, not a copy.
        return _properties.keySet();
    }

    @Override
    public boolean containsProperty(String key) {
        return _properties.containsKey(key);
    }

    public boolean containsProperty(Dimension dim) {
        return _properties.containsKey(dim.getName());
    }

    public int size() {
        return _properties.size();
    }

    public long getLongProperty(Dimension dim, long defaultValue) {
        Object obj = getProperty(dim.getName());
        if (obj == null) {
            return defaultValue;
        }

        // Only Long and Integer are accepted: a Double such as 3.7 gives defaultValue, whereas
        // getLongProperty(String) would return 3.
        if (obj instanceof Long) {
            return (long) obj;
        } else if (obj instanceof Integer) {
            return Long.valueOf((Integer) obj);
        }

        return defaultValue;
    }

    /**
     * Same rules as the overload above, but null stands for a missing value or the wrong type.
     */
    public Long getLongProperty(Dimension dim) {
        Object obj = getProperty(dim.getName());
        if (obj == null) {
            return null;
        }

        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof Integer) {
            return Long.valueOf((Integer) obj);
        }

        return null;
    }

    public String getStringProperty(Dimension dim) {
        return getStringProperty(dim.getName());
    }

    public Date getDateProperty(Dimension dim, Date defaultValue) {
        Object obj = getProperty(dim.getName());
        if (obj == null) {
            return defaultValue;
        }

        // A Long is read as epoch milliseconds, so 0 gives the Unix epoch.
        if (obj instanceof Long) {
            return new Date((long) obj);
        } else if (obj instanceof Date) {
            return (Date) obj;
        }

        return defaultValue;
    }

    public void putAll(PropertyContainer pc) {
        // Copies the entries of pc and replaces any same keys. Later additions to either map do
        // not affect the other, though the Value objects themselves are shared.
        _properties.putAll(pc._properties);
    }

    /* STANDARD */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (String key : _properties.keySet()) {
            sb.append(key + " = " + _properties.get(key) + "\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyContainer)) return false;

        PropertyContainer that = (PropertyContainer) o;
        // Equality and hashCode both come from the backing map, so two containers with the same
        // keys and encoded values are equal.
        if (_properties != null ? !_properties.equals(that._properties) : that._properties != null)
            return false;

        return true;
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // Any Number is converted with longValue, which truncates, so 3.7 becomes 3.
        if (value != null && value instanceof Number) {
            return ((Number)value).longValue();
        }
        return null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return null;
    }

    @Override
    public String getStringProperty(String key) {
        Object value = getProperty(key);
        if (value != null) {
            // Any non-null value is turned into its toString form, so the number 5 comes back as
            // "5".
            return value.toString();
        }
        return null;
    }

    @Override
    public Float getFloatProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return null;
    }

    @Override
    public Double getDoubleProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return null;
    }

    public Double getDoubleProperty(Dimension dim) {
        return getDoubleProperty(dim.getName());
    }

    @Override
    public Boolean getBoolProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value instanceof Boolean) {
            return (boolean) value;
        }
        return null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value.getClass().isArray()) {
            return (Object[]) value;
        }
        return null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        Object value = getProperty(key);
        if (value != null && value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            // Copies into a String[]; an element that is not a String makes Arrays.copyOf throw
            // ArrayStoreException.
            return Arrays.copyOf(arr, arr.length, String[].class);
        }
        return null;
    }

    @Override
    public int hashCode() {
        return _properties != null ? _properties.hashCode() : 0;
    }

    public Map<String, Value> asValueMap() {
        // Hands out the live backing map, not a copy.
        return _properties;
    }
}
