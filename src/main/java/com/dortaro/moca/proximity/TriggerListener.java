/*
 * Receives a fired trigger together with the object that sent it.
 */
package com.dortaro.moca.proximity;

public interface TriggerListener {
    void triggerDidFired(Trigger trigger, Object sender);
}
