package com.dortaro.moca.core;

/**
 * Coarse lifecycle state of the host application as seen by the library.
 */
public enum ApplicationState {
    Active,     // application is displaying UI
    Inactive,   // application is in a state of transition or not displaying UI
    Background  // application is in background, there is no UI
}
