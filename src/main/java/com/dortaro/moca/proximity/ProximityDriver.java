package com.dortaro.moca.proximity;

/**
 * Drives beacon ranging. start and stop control ranging, update hands each new ProximityData set
 * to the driver, and events go to the listener set here.
 */
public interface ProximityDriver {

    /**
     * Start beacon ranging
     */
    public void start();

    
    /**
     * Stop beacon ranging (if any). Stop listening to sighting events.
     */
    public void stop();

    /**
     * Get running state of background beacon ranging
     * @return
     */
    public boolean isRunning();

    /**
     * Update proximity data in the existing driver.
     * @param data
     */
    public void update(ProximityData data);

    /**
     * Get the event listener, if any, of this proximity driver.
     * @return
     */
    public ProximityEventListener getEventsListener();
    
    /**
     * Set event listener.
     * @param listener
     */
    public void setEventsListener(ProximityEventListener listener);

}
