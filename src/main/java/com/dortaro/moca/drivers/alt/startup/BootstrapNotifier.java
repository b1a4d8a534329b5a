/*
 * Extends monitor notification callbacks with access to the application Context.
 */
package com.dortaro.moca.drivers.alt.startup;

import android.content.Context;

import com.dortaro.moca.drivers.alt.MonitorNotifier;

public interface BootstrapNotifier extends MonitorNotifier {
    Context getApplicationContext();
}
