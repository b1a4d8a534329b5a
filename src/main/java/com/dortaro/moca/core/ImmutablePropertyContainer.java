/*
 * Read-only view of a PropertyContainer built from another one. The three write methods overridden
 * here throw IllegalStateException instead of changing entries.
 */
package com.dortaro.moca.core;

public class ImmutablePropertyContainer extends PropertyContainer {

    public ImmutablePropertyContainer(PropertyContainer pc) {
        super(pc);
    }

    @Override
    public void setProperty(String key, Object value) {
        throw new IllegalStateException("Cannot change immutable container");
    }

    @Override
    public void setProperty(Dimension dim, Object value) {
        throw new IllegalStateException("Cannot change immutable container");
    }

    @Override
    public void putAll(PropertyContainer pc) {
        throw new IllegalStateException("Cannot change immutable container");
    }

}
