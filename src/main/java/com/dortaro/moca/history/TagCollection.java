/*
 * Indexes Tag objects by name in a hash map, creating a tag when a name is first used. Callers
 * either only make sure a tag exists or also apply a textual update through Tag.updateValue. The
 * rest looks tags up, copies them into a set or name array, or serializes each under its name.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

public class TagCollection {
    private Map<String,Tag> _map = new HashMap<>();

    public Tag add(String tag) {
        Tag t = _map.get(tag);
        if (t == null) {
            t = new Tag();
            // A new tag starts with weight zero and the current creation time; its modification
            // time stays zero until it is changed.
            t.setCreatedAt(System.currentTimeMillis());
            t.setName(tag);
            _map.put(tag, t);
        }
        return t;
    }

    /**
     * The tag is created and kept even when the value text fails to parse, so a false result can
     * still leave a new zero-weight tag.
     */
    public boolean add(String tag, String value) {
        Tag t = _map.get(tag);
        if (t == null) {
            t = new Tag();
            t.setCreatedAt(System.currentTimeMillis());
            t.setName(tag);
            _map.put(tag, t);
        }
        return t.updateValue(value);
    }

    public boolean containsTag(String name) {
        return _map.containsKey(name);
    }

    /**
     * @param name The tag name
     * @return The current tag value, or null value in case the tag was not found.
     */
    public Double getTagValue(String name) {
        Tag t = _map.get(name);
        if (t != null) {
            // The double weight is boxed here so an absent tag can return null.
            return t.getValue();
        } else {
            return null;
        }
    }

    public Tag getTag(String name) {
        return _map.get(name);
    }

    public void addTag(Tag tag) {
        _map.put(tag.getName(), tag);
    }

    public Set<MOCATag> asSet() {
        // Builds a new set each call, so adding to it does not change the collection.
        return new HashSet<MOCATag>(_map.values());
    }

    public Map<String,Value> asValueMap() {
        PropertyContainer container = new PropertyContainer(_map.size());
        for (Tag t : _map.values()) {
            container.setProperty(t.getName(), t.serialize().asValueMap());
        }
        return container.asValueMap();
    }



    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (Tag t : _map.values()) {
            sb.append("\t" + t.toString() + "\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    public String[] getTagNames() {
        // Names come out in hash map iteration order, which has no defined sequence.
        String[] names = new String[_map.size()];
        int i = 0;
        for (String name : _map.keySet()) {
            names[i++] = name;
        }
        return names;
    }
}
