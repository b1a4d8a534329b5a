/*
 * Typed reads and writes of boolean, String and long values in one private preferences file of the
 * SDK. Every write goes through apply(), which makes the value readable at once and writes it to
 * disk in the background.
 */
package com.dortaro.moca.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Android helpers: the SDK's own shared preferences.
 */
public final class AndroidUtils {

    /**
     * Every value these helpers store lives in this file; renaming it leaves stored values, such
     * as the instance id, behind.
     */
    private static final String MOCA_SHARED_PREFERENCES = "com.dortaro.moca.preferences";

    private AndroidUtils() {
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(MOCA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getSharedPreference(Context ctx, String key, boolean defaultValue) {
        return getPreferences(ctx).getBoolean(key, defaultValue);
    }

    public static void putSharedPreference(Context ctx, String key, boolean value) {
        getPreferences(ctx).edit().putBoolean(key, value).apply();
    }

    public static String getSharedStringPreference(Context ctx, String key, String defaultValue) {
        return getPreferences(ctx).getString(key, defaultValue);
    }

    public static void putSharedPreference(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).apply();
    }

    public static long getSharedLongPreference(Context ctx, String key, long defaultValue) {
        return getPreferences(ctx).getLong(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putSharedLongPreference(Context ctx, String key, Long value) {
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        // Passing null deletes the entry, so a later read returns the caller's default.
        if (value == null)
            editor.remove(key);
        else
            editor.putLong(key, value);
        editor.apply();
    }
}
