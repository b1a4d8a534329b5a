/*
 * Holds a named numeric weight with creation and modification times, implementing MOCATag. The
 * weight changes through inc, incBy or updateValue, which parses a text command. serialize and the
 * PropertyContainer constructor write and read the same four keys, so a tag survives a round trip
 * through a container.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;

public class Tag implements MOCATag {
    private String _name;
    private long _modifiedAt;
    private long _createdAt;
    private double _weight;

    public Tag() {
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public double getValue() {
        return _weight;
    }

    /**
     * Both increment methods also refresh the modification time; the creation time is only set
     * from outside.
     */
    public void inc() {
        _weight += 1;
        _modifiedAt = System.currentTimeMillis();
    }

    public void incBy(long value) {
        _weight += value;
        _modifiedAt = System.currentTimeMillis();
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this._modifiedAt = modifiedAt;
    }

    @Override
    public long getCreatedAt() {
        return _createdAt;
    }

    @Override
    public long getModifiedAt() {
        return _modifiedAt;
    }

    /**
     * Updates the weight from "+n" (add), "-n" (subtract), "=n" or "n" (assign).
     */
    public boolean updateValue(String valueStr) {
        if (valueStr == null) {
            return false;
        }

        // Leading and trailing spaces are dropped before the prefix check, so " +2 " works like
        // "+2".
        String val = valueStr.trim();
        Double v;
        if (val.startsWith("+")) {
            v = scanDouble(val.substring(1));
            if (v != null) {
                _weight += v;
                return true;
            } else {
                return false;
            }
        } else if (val.startsWith("-")) {
            // The text after "-" is parsed as it stands, so "--3" subtracts -3: a weight of 1
            // becomes 4.
            v = scanDouble(val.substring(1));
            if (v != null) {
                _weight -= v;
                return true;
            } else {
                return false;
            }
        } else if (val.startsWith("=") || (!val.isEmpty() && Character.isDigit(val.charAt(0)))) {
            v = scanDouble(val.startsWith("=") ? val.substring(1) : val);
            if (v != null) {
                _weight = v;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private static Double scanDouble(String val) {
        try {
            // Trimming again lets a space follow the sign, e.g. "+ 2" adds 2; any parse error
            // becomes null so callers return false.
            return Double.parseDouble(val.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("name", _name);
        pc.setProperty("modifiedAt", _modifiedAt);
        pc.setProperty("createdAt", _createdAt);
        pc.setProperty("weight", _weight);
        return pc;
    }

    public Tag(PropertyContainer pc) {
        this._name = pc.getStringProperty("name");
        this._modifiedAt = pc.getLongProperty("modifiedAt");
        this._createdAt = pc.getLongProperty("createdAt");
        this._weight = pc.getDoubleProperty("weight");
    }

    @Override
    public String toString() {
        return "Tag{ name='" + _name + '\'' +
                ", modifiedAt=" + _modifiedAt +
                ", createdAt=" + _createdAt +
                ", weight=" + _weight +
                '}';
    }
}
