/*
 * Bisects the longitude and latitude ranges in turn, one bit per step, and packs each five bits
 * into a base-32 character until the hash has the requested length.
 */
package com.dortaro.moca.utils;

import android.location.Location;

/**
 * Standard geohash encoding (base 32, longitude bit first).
 */
public final class GeoHashUtils {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int DEFAULT_LENGTH = 12;

    private GeoHashUtils() {
    }

    public static String encode(Location loc) {
        return encode(loc.getLatitude(), loc.getLongitude());
    }

    public static String encode(double latitude, double longitude) {
        return encode(latitude, longitude, DEFAULT_LENGTH);
    }

    /**
     * length counts characters, so 12 gives 60 bits; zero or less gives an empty string.
     */
    public static String encode(double latitude, double longitude, int length) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder(length);
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < length) {
            // Example: (0, 0) gives lon 1, lat 1, lon 0, lat 0, lon 0, so the bits are 11000 = 24,
            // the character 's'.
            double[] range = evenBit ? lon : lat;
            double value = evenBit ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            if (value >= mid) {
                ch = (ch << 1) | 1;
                range[0] = mid;
            } else {
                ch = ch << 1;
                range[1] = mid;
            }
            evenBit = !evenBit;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
