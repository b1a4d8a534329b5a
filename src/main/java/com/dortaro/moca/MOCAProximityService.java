package com.dortaro.moca;

import java.util.List;

/**
 * Interface for MOCA Proximity Service.
 *
 * @see MOCAProximity
 */
public interface MOCAProximityService {

    //region EventListener Listener

    /**
     * Set a new proximity service EventListener
     * @param listener Event Listener
     */
    void setEventListener(EventListener listener);

    /**
     * Returns the registered the proximity service EventListener
     * @return EventListener
     */
    EventListener getEventListener();

    //endregion

    //region ActionListener Listener

    /**
     * Set a new proximity service ActionListener
     * @param listener Action Listener
     */
    void setActionListener(ActionListener listener);

    /**
     * Returns the registered the proximity service ActionListener
     * @return ActionListener
     */
    ActionListener getActionListener();

    //endregion

    //region ActionFilter

    /**
     * Set a new proximity service ActionFilter
     * @param actionFilter Action Filter
     */
    void setActionFilter(ActionFilter actionFilter);

    /**
     * Returns the registered the proximity service ActionFilter
     * @return ActionFilter
     */
    ActionFilter getActionFilter();

    //endregion

    //region State

    /**
     * Returns if the proximity service is currently enabled (started or not)
     * @return boolean
     */
    boolean getEnabled();

    /**
     * Start or stop the proximity service
     * @param enabled Flag to start or stop the proximity service
     */
    void setEnabled(boolean enabled);

    //endregion

    //region Beacons and Places

    List<MOCABeacon> getBeacons();

    /**
     * Places are geo-fenced areas. Each place holds zones, and each zone lists its beacons.
     */
    List<MOCAPlace> getPlaces();

    //endregion

    /** Listener for proximity events. */
    public interface EventListener {

        /**
         * User entered range of the iBeacon
         * @param beacon iBeacon information
         * @param proximity Proximity relation
         */
        void didEnterRange(MOCABeacon beacon, MOCAProximity proximity);

        /**
         * User exited range of the iBeacon
         * @param beacon iBeacon information
         */
        void didExitRange(MOCABeacon beacon);

        /**
         * Proximity relation changed
         * @param beacon iBeacon information
         * @param previous Previous proximity relation
         * @param current Current proximity relation
         */
        void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity previous, MOCAProximity current);

        /**
         * User entered the place (geo-fence area)
         * @param place the visited place
         */
        void didEnterPlace(MOCAPlace place);

        /**
         * User exited the place (geo-fence area)
         * @param place the visited place
         */
        void didExitPlace(MOCAPlace place);

        /**
         * User entered a zone at the place
         * @param zone visited zone at a place
         */
        void didEnterZone(MOCAZone zone);

        /**
         * User exited a zone at the place
         * @param zone visited zone at a place
         */
        void didExitZone(MOCAZone zone);

        /**
         * Handles a custom trigger.
         * @param event name of the custom trigger
         * @return True, if custom trigger has been handled or false if trigger is unknown.
         */
        boolean handleCustomTrigger(String event);

        /**
         * Beacon data has been refreshed.
         *
         * @see MOCAProximityService#getBeacons()
         *
         * @param beacons List of beacons with successfully synchronized rules.
         */
        void didLoadedBeaconsData(List<MOCABeacon> beacons);
    }

    /** Listener for proximity actions. */
    public interface ActionListener {

        /** Display HTML content given as a string. */
        void showHtmlWithString(String html);

        /**
         * Play video at a url.
         * @param url video's url
         */
        void playVideoFromUrl(String url);

        /**
         * Display image at a given URL.
         * @param url image's url
         */
        void displayImageFromUrl(String url);

        /**
         * Add Pass to wallet
         * @param url pass's url
         */
        void displayPassFromUrl(String url);

        /**
         * Open a given url.
         * @param url url to open
         */
        void openUrl(String url);

        /**
         * Display notification alert.
         * @param message alert's text
         */
        void displayNotificationAlert(String message);

        /**
         * Add a tag to the profile.
         * @param key Key of the tag
         * @param value Value of the tag
         */
        void addTag(String key, String value);

        /**
         * Play notification sound.
         * @param sound sound's url
         */
        void playNotificationSound(String sound);

        /**
         * Other custom actions should be implemented here
         * @param action action name from the MOCA proximity trigger
         */
        void performCustomAction(String action);

    }

    /**
     * When this returns false, the action is dropped, not postponed.
     */
    public interface ActionFilter {

        /**
         * Receives a callback before proximity action is executed and returns boolean value deciding if action may be executed or not.
         * @return whether proximity action can be executed now. If false action is ignored.
         */
        boolean canDisplayProximityActionNow();

    }


}
