/*
 * NAO micro service subclass that NaoMicroServiceProvider binds to, with a lazily created shared
 * instance.
 */
package com.dortaro.moca.drivers.nao;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.polestar.naomicroservice.lib.NaoMicroService;

/**
 * NAO micro service bound by {@link NaoMicroServiceProvider}.
 */
public class MOCANaoMicroService extends NaoMicroService {

    private static MOCANaoMicroService instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Creates the instance on the first call; while MOCA is uninitialized it logs a warning and
     * returns null, so callers must check the result.
     */
    public static synchronized MOCANaoMicroService getInstance() {
        if (instance == null) {
            if (!MOCA.initialized()) {
                MLog.w("MOCANaoMicroService cannot be instantiated because MOCA SDK is not initialized.");
                return null;
            }
            instance = new MOCANaoMicroService();
        }
        return instance;
    }

}
