/*
 * Callbacks through which NaoMicroServiceProvider reports service lifecycle, fired alerts and zone
 * proximity changes to its single registered listener, which NaoDriver implements.
 */
package com.dortaro.moca.drivers.nao;

import com.polestar.naomicroservice.models.NaoAlert;
import com.polestar.naomicroservice.models.NaoZone;

public interface INaoMicroServiceProvider  {
    /*
     *  service interactions
     */
    void onServiceStarted();
    void onServiceStopped();
    void onServiceFailed(String error);

    /*
     * alerts and zone interactions
     */
    void onFireNaoAlert(NaoAlert naoAlert);
    void onProximityChangeWithZone(NaoZone naoZone);
}
