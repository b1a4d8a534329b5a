package com.dortaro.moca;

/**
 * Log level defines which type of messages are logged to the debug log.
 */
public enum MOCALogLevel {

    /**
     * Logging is turned off.
     */
    Off,

    /**
     * Only error messages are logged.
     */
    Error,

    /**
     * Errors and warning messages are logged.
     */
    Warning,

    /**
     * Errors, warnings and info messages are logged.
     */
    Info,

    /**
     * Errors, warnings, info and debug messages are logged.
     */
    Debug,

    /**
     * Logs all messages.
     */
    Verbose;

    /**
     * Is verbose logging enabled? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Verbose}.
     */
    public boolean isVerboseEnabled() {
        // The checks rely on declaration order: Off < Error < Warning < Info < Debug < Verbose.
        // Reordering or inserting constants changes every check.
        return ordinal() >= Verbose.ordinal();
    }

    /**
     * Is debug logging enabled ? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Debug} or
     * {@code com.dortaro.moca.MOCALogLevel#Verbose}
     */
    public boolean isDebugEnabled() {
        // For example, Debug (ordinal 4) passes, while Info (ordinal 3) fails.
        return (ordinal() >= Debug.ordinal());
    }

    /**
     * Is info logging enabled ? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Info},
     * {@code com.dortaro.moca.MOCALogLevel#Debug}, or {@code com.dortaro.moca.MOCALogLevel#Verbose}
     */
    public boolean isInfoEnabled() {
        return (ordinal() >= Info.ordinal());
    }

    /**
     * Is warnings logging enabled ? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Warning},
     * {@code com.dortaro.moca.MOCALogLevel#Info}, {@code com.dortaro.moca.MOCALogLevel#Debug},
     * or {@code com.dortaro.moca.MOCALogLevel#Verbose}
     */
    public boolean isWarningEnabled() {
        return (ordinal() >= Warning.ordinal());
    }

    /**
     * Is error logging enabled ? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Error},
     * {@code com.dortaro.moca.MOCALogLevel#Warning}, {@code com.dortaro.moca.MOCALogLevel#Info},
     * {@code com.dortaro.moca.MOCALogLevel#Debug}, or {@code com.dortaro.moca.MOCALogLevel#Verbose}
     */
    public boolean isErrorEnabled() {
        return (ordinal() >= Error.ordinal());
    }

    /**
     * Is any log messages enabled ? True if current log-level is set to anything but {@code com.dortaro.moca.MOCALogLevel#Off}
     */
    public boolean isEnabled() {
        // True for every level except Off, which is ordinal 0.
        return (ordinal() > Off.ordinal());
    }

    /**
     * Is logging turned off ? True if current log-level is set to {@code com.dortaro.moca.MOCALogLevel#Off}
     */
    public boolean isOff() {
        return (ordinal() == Off.ordinal());
    }
}
