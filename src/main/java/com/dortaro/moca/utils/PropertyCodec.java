/*
 * objectToValue maps a Java value to a msgpack Value by testing types in a fixed order, recursing
 * into maps, collections and arrays. valueToObject maps back, and encodeObject and decodeObject
 * wrap these two with the msgpack bytes and base64. A round trip keeps content but not types: an
 * Integer comes back as a Long, a List as Object[], a Date as a Long.
 */
package com.dortaro.moca.utils;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.BufferUnpacker;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts property values between Java objects and msgpack {@link Value}s, and to and from the
 * text kept in the local store (base64 of the msgpack bytes).
 * <p>Read back, integers are Long, floating-point numbers Double, texts String, arrays and
 * collections Object[] and maps Map&lt;String,Object&gt;. A Date is kept as its epoch
 * milliseconds.
 */
public final class PropertyCodec {

    /**
     * One MessagePack object is shared; every call makes its own packer or unpacker.
     */
    private static final MessagePack _msgpack = new MessagePack();

    private PropertyCodec() {
    }

    public static Value objectToValue(Object obj) {
        if (obj == null)
            return ValueFactory.createNilValue();
        if (obj instanceof Value)
            return (Value) obj;
        if (obj instanceof String)
            return ValueFactory.createRawValue((String) obj);
        if (obj instanceof Boolean)
            return ValueFactory.createBooleanValue((Boolean) obj);
        // Tested before the general Number case, so 1.5f is not cut to 1 by longValue().
        if (obj instanceof Float || obj instanceof Double)
            return ValueFactory.createFloatValue(((Number) obj).doubleValue());
        // Any other Number goes through longValue(), so a BigDecimal of 2.5 is stored as 2.
        if (obj instanceof Number)
            return ValueFactory.createIntegerValue(((Number) obj).longValue());
        if (obj instanceof Date)
            return ValueFactory.createIntegerValue(((Date) obj).getTime());
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            Value[] kvs = new Value[map.size() * 2];
            int i = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys become text through String.valueOf: a null key is written as "null", and
                // keys 1 and "1" both become "1", so only one of them remains when read back.
                kvs[i++] = ValueFactory.createRawValue(String.valueOf(e.getKey()));
                kvs[i++] = objectToValue(e.getValue());
            }
            return ValueFactory.createMapValue(kvs);
        }
        if (obj instanceof Collection)
            obj = ((Collection<?>) obj).toArray();
        if (obj.getClass().isArray()) {
            Value[] items = new Value[Array.getLength(obj)];
            for (int i = 0; i < items.length; i++) {
                // Array.get boxes primitive elements, so an int[] is written like an Integer[].
                items[i] = objectToValue(Array.get(obj, i));
            }
            return ValueFactory.createArrayValue(items);
        }
        return ValueFactory.createRawValue(obj.toString());
    }

    public static Object valueToObject(Value v) {
        if (v == null || v.isNilValue())
            return null;
        if (v.isBooleanValue())
            return v.asBooleanValue().getBoolean();
        if (v.isIntegerValue())
            return v.asIntegerValue().getLong();
        if (v.isFloatValue())
            return v.asFloatValue().getDouble();
        if (v.isRawValue())
            return v.asRawValue().getString();
        if (v.isArrayValue()) {
            Value[] items = v.asArrayValue().getElementArray();
            Object[] result = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = valueToObject(items[i]);
            }
            return result;
        }
        // Any value not caught above is taken as a map; its keys must be text values, as
        // objectToValue writes them.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) {
            result.put(e.getKey().asRawValue().getString(), valueToObject(e.getValue()));
        }
        return result;
    }

    public static String encodeObject(Object obj) throws IOException {
        BufferPacker packer = _msgpack.createBufferPacker();
        packer.write(objectToValue(obj));
        return Strings.toBase64(packer.toByteArray());
    }

    /**
     * A null text decodes to null; only the first packed value is read.
     */
    public static Object decodeObject(String text) throws IOException {
        if (text == null)
            return null;
        BufferUnpacker unpacker = _msgpack.createBufferUnpacker(Strings.fromBase64(text));
        return valueToObject(unpacker.readValue());
    }
}
