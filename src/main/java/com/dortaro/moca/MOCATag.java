package com.dortaro.moca;

/**
 * A tag with a name and a numeric value.
 *
 * @see com.dortaro.moca.MOCAEvent
 */
public interface MOCATag {
    /** Tag name */
    public String getName();
    /** Tag value as {@code double}. */
    public double getValue();
    /** Timestamp when the tag has been created. */
    public long getCreatedAt();
    /** Timestamp when the tag has been modified. */
    public long getModifiedAt();
}
