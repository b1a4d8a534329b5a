/*
 * Static text helpers: the MD5 token of a payload and a secret, base64 without line breaks in both
 * directions, capitalizing and indenting, and a readable form of a Bundle.
 */
package com.dortaro.moca.utils;

import android.os.Bundle;
import android.util.Base64;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * String helpers: payload tokens, base64 and text formatting.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * The payload token the cloud checks: lower-case hex MD5 of the payload bytes followed by the
     * UTF-8 bytes of the secret.
     */
    public static String md5WithSecret(byte[] payload, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(payload);
            // Feeding the two parts in turn digests the same bytes as their concatenation, payload
            // first.
            md.update(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff stops a negative byte from being sign-extended, so -1 prints
                // as "ff"; %02x pads 10 to "0a", giving 32 characters in all.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    public static String md5WithSecret(String payload, String secret) {
        return md5WithSecret(payload.getBytes(StandardCharsets.UTF_8), secret);
    }

    public static String toBase64(byte[] data) {
        // NO_WRAP leaves out line breaks; fromBase64 decodes with the same flag.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toBase64String(String text) {
        return toBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] fromBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * Upper-cases the first letter: "nexus" gives "Nexus".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0)
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Upper-cases the first letter of every word: "lg electronics" gives "Lg Electronics".
     */
    public static String capitalizeAll(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (char c : s.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            // Only letters right after whitespace are raised and the rest keep their case, so "lg
            // ELECTRONICS" gives "Lg ELECTRONICS".
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    public static void indent(PrintStream ps, int indent) {
        for (int i = 0; i < indent; i++) {
            // Two spaces per level.
            ps.print("  ");
        }
    }

    public static String toString(Bundle bundle) {
        if (bundle == null)
            return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length of 1 means only "{" is in the buffer, so no separator comes before the
            // first pair; an empty bundle gives "{}".
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
