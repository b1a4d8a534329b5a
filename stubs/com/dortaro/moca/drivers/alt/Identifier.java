/*
 * Stand-in for the BLE beacon scanning library that the SDK carries under its own package; the
 * library is not served here. This file: a beacon identifier.
 */
package com.dortaro.moca.drivers.alt;

import java.util.Locale;

/**
 * One part of a beacon's identity: a proximity UUID (lower-case text) or a 16-bit number
 * (decimal text).
 */
public class Identifier {

    private final String _value;

    private Identifier(String value) {
        _value = value;
    }

    /**
     * Reads a UUID ("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0") or a decimal number ("65535").
     */
    public static Identifier parse(String text) {
        if (text == null)
            throw new NullPointerException("Identifier text must not be null");
        String value = text.trim().toLowerCase(Locale.US);
        if (value.matches("\\d+"))
            return fromInt(Integer.parseInt(value));
        // Unlike the library, this stub rejects "0x" hex and UUIDs without dashes.
        if (!value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IllegalArgumentException("Unable to parse identifier: " + text);
        return new Identifier(value);
    }

    public static Identifier fromInt(int value) {
        if (value < 0 || value > 0xffff)
            throw new IllegalArgumentException("Identifier must be between 0 and 65535: " + value);
        return new Identifier(Integer.toString(value));
    }

    @Override
    public String toString() {
        return _value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && _value.equals(((Identifier) o)._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }
}
