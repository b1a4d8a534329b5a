package com.dortaro.moca.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Utility class for UUIDs. Can generate UUID objects, String representations of UUID's, either as
 * actual hexadecimal UUID strings, or base64-encoded values, and byte-per-byte representation.
 */
public class UUIDs {
    /**
     * Convert UUID into String, as defined by {@link UUID#toString()}.
     *
     * @param uuid UUID to convert to String
     * @return UUID as String
     */
    public static String UUIDAsString(UUID uuid) {
        return uuid.toString();
    }

    /**
     * Convert UUID into a 16-byte array: most significant bits first, then least significant bits.
     *
     * @param uuid UUID to convert to byte array
     * @return UUID as a byte array.
     */
    public static byte[] UUIDAsBytes(UUID uuid) {
        // Fixed 16 bytes in big-endian order (the ByteBuffer default): bytes 0 to 7 hold the most
        // significant bits and bytes 8 to 15 the least significant. Decoders must use the same
        // order.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Returns URL-safe Base64-encoded (without padding) string for provided UUID.
     *
     * @param uuid UUID to convert to Base64-encoded string
     * @return UUID as URL-safe Base64-encoded string.
     */
    public static String UUIDAsStringBase64(UUID uuid) {
        // 16 bytes encode to 22 characters without padding, against 36 for toString(). NO_WRAP is
        // not set, so line breaks are stripped here to keep the value on a single line.
        return Base64.encodeToString(
                UUIDAsBytes(uuid), Base64.URL_SAFE | Base64.NO_PADDING).replaceAll("\n", "");
    }

    /**
     * Create new UUID object. Wraps {@link UUID#randomUUID()} call.
     *
     * @return Newly created UUID
     */
    public static UUID newUUID() {
        return UUID.randomUUID();
    }

    /**
     * Create new UUID object, and return a String representation of it. Available so you don't have
     * to call {@link com.dortaro.moca.utils.UUIDs#UUIDAsString(UUID) UUIDAsString} on the output
     * of {@link com.dortaro.moca.utils.UUIDs#newUUID() newUUID}.
     *
     * @return Newly created UUID, as a String
     */
    public static String newUUIDAsString() {
        return UUIDAsString(newUUID());
    }

    /**
     * Create new UUID object, and return a URL-safe Base64-encoded String representation of it.
     * Returns a shorter representation that takes less space (fewer bytes). The alphabet used when
     * encoding is modified so it is URL-safe: "-" instead of "+" and "_" instead of "/".
     *
     * @return Newly created UUID, as a URL-safe Base64-encoded String
     */
    public static String newUUIDAsStringBase64() {
        return UUIDAsStringBase64(newUUID());
    }

    /**
     * Create new UUID object, and return a byte array representation of it. Available so you don't
     * have to call {@link com.dortaro.moca.utils.UUIDs#UUIDAsBytes(UUID) UUIDAsBytes} on the
     * output of {@link com.dortaro.moca.utils.UUIDs#newUUID() newUUID}.
     *
     * @return Newly created UUID, as a byte array
     */
    public static byte[] newUUIDAsBytes() {
        return UUIDAsBytes(newUUID());
    }

    /**
     * Turn a URL-safe Base64-encoded String into a decoded byte array.
     *
     * @param uuidStrB64 URL-safe Base64-encoded String we want to decode
     * @return Decoded byte array
     */
    public static byte[] decodeFromStringBase64(String uuidStrB64) {
        // Accepts the output of UUIDAsStringBase64 and yields the 16-byte layout of UUIDAsBytes.
        // Malformed input makes Base64.decode throw IllegalArgumentException, and the decoded
        // length is not checked against 16.
        return Base64.decode(uuidStrB64, Base64.URL_SAFE | Base64.NO_PADDING);
    }

}
