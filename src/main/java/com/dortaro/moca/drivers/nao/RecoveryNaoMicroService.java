/*
 * Second NAO micro service subclass, whose class name connect stores in the NAO preferences as the
 * recovery service. It keeps a lazily created instance and displays nothing for alerts.
 */
package com.dortaro.moca.drivers.nao;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.polestar.naomicroservice.lib.NaoMicroService;
import com.polestar.naomicroservice.models.NaoAlert;

public class RecoveryNaoMicroService extends NaoMicroService {

    private static RecoveryNaoMicroService instance = null;


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Returns null while MOCA is uninitialized; otherwise it creates the instance on the first
     * call and reuses it afterwards.
     */
    public static RecoveryNaoMicroService getInstance() {
        if (instance == null) {
            if (!MOCA.initialized()) {
                MLog.w("RecoveryNaoMicroService cannot be instantiated because MOCA SDK is not initialized.");
                return null;
            }
            instance = new RecoveryNaoMicroService();
        }
        return instance;
    }



    // shows no notification
    public void showNotification(NaoAlert alert) {
    }

}
