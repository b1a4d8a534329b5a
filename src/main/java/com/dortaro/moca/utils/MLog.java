package com.dortaro.moca.utils;

import android.util.Log;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCALogLevel;

import java.util.IllegalFormatException;

/**
 * SDK logger. Messages go to {@link android.util.Log} under the "MOCA" tag when their level is at
 * or above the level set (see {@link MOCALogLevel}). A message may carry format arguments; a
 * trailing Throwable argument is logged with its stack trace.
 */
public final class MLog {

    private static final String TAG = "MOCA";

    /**
     * Volatile so a level set on one thread is seen by loggers on every other.
     */
    private static volatile MOCALogLevel _logLevel = MOCAConfig.DEFAULT_LOG_LEVEL;

    private MLog() {
    }

    public static void setLogLevel(MOCALogLevel logLevel) {
        // A null level restores the default.
        _logLevel = logLevel != null ? logLevel : MOCAConfig.DEFAULT_LOG_LEVEL;
    }

    public static MOCALogLevel getLogLevel() {
        return _logLevel;
    }

    public static boolean isVerboseEnabled() {
        return _logLevel.isVerboseEnabled();
    }

    public static boolean isDebugEnabled() {
        return _logLevel.isDebugEnabled();
    }

    public static void v(String msg, Object... args) {
        if (_logLevel.isVerboseEnabled())
            Log.v(TAG, format(msg, args), throwableOf(args));
    }

    public static void d(String msg, Object... args) {
        if (_logLevel.isDebugEnabled())
            Log.d(TAG, format(msg, args), throwableOf(args));
    }

    public static void i(String msg, Object... args) {
        if (_logLevel.isInfoEnabled())
            Log.i(TAG, format(msg, args), throwableOf(args));
    }

    public static void w(String msg, Object... args) {
        if (_logLevel.isWarningEnabled())
            Log.w(TAG, format(msg, args), throwableOf(args));
    }

    public static void e(String msg, Object... args) {
        if (_logLevel.isErrorEnabled())
            Log.e(TAG, format(msg, args), throwableOf(args));
    }

    /**
     * Logs an exception at error level.
     */
    public static void ex(String msg, Object... args) {
        // Same filtering as e(): dropped below error level, and a trailing Throwable gets its
        // stack trace.
        e(msg, args);
    }

    /**
     * A condition that should never happen; logged at error level whatever the level set.
     */
    public static void wtf(String msg, Object... args) {
        Log.wtf(TAG, format(msg, args), throwableOf(args));
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message is not formatted, so a literal '%' in it survives.
        if (msg == null || args == null || args.length == 0)
            return String.valueOf(msg);
        try {
            // A trailing Throwable is also a format argument; String.format ignores arguments that
            // no placeholder uses.
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            // A placeholder that does not fit its argument leaves the message as written.
            return msg;
        }
    }

    private static Throwable throwableOf(Object... args) {
        // Only the last argument is checked; a Throwable anywhere else is only formatted as text.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
            return (Throwable) args[args.length - 1];
        return null;
    }
}
