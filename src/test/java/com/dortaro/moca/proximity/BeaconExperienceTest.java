/*
 * Robolectric end-to-end tests of beacon-driven experiences. The beacon driver gets a simulator
 * that returns the list air, and the host loads proximity data. Each scan() swaps the beacons in
 * air and advances the main looper so the SDK ranges them. Assertions check listener callbacks,
 * toasts, local notifications, started activities, tags and uploaded events. Together the tests
 * cover segments, trigger kinds, action types, repeat rules, the handler's gap between actions,
 * and the action filter and action listener hooks. Some tests sleep on the real clock because gaps
 * and dwell times are measured against wall time.
 */
package com.dortaro.moca.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.RecordingListener;
import com.dortaro.moca.TestHost;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.drivers.alt.Beacon;
import com.dortaro.moca.drivers.alt.BeaconManager;
import com.dortaro.moca.drivers.alt.Identifier;
import com.dortaro.moca.proximity.handler.DefaultActionHandler;
import com.dortaro.moca.ui.WebPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BeaconExperienceTest {

    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    /**
     * The beacons the simulator reports; the supplier set in setUp returns this same list, so
     * scan() changes it in place.
     */
    private final List<Beacon> air = new ArrayList<>();
    private final RecordingListener listener = new RecordingListener();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Installed before the SDK starts, so the first ranging already reads air.
        BeaconManager.setBeaconSimulator(() -> air);
        app = TestHost.start();
        MOCA.getProximityService().setEventListener(listener);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void scan(Beacon... beacons) {
        air.clear();
        for (Beacon b : beacons)
            air.add(b);
        // Advancing looper time by 1250 ms runs the scans scheduled within that window against the
        // new contents of air.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
    }

    /**
     * Major 100 and minor 1 of the shared UUID, at the given distance; at 2.0 m the listener sees
     * beacon-door enter range as Near.
     */
    private static Beacon door(double meters) {
        return new Beacon(Identifier.parse(UUID), Identifier.fromInt(100), Identifier.fromInt(1), meters, -60);
    }

    /**
     * A beacon of no zone, whose experiences have triggers without a proximity.
     */
    private static Beacon kiosk() {
        return new Beacon(Identifier.parse(UUID), Identifier.fromInt(100), Identifier.fromInt(3), 2.0, -60);
    }

    /**
     * A resumed activity puts the app in the foreground, so messages appear as toasts rather than
     * notifications.
     */
    private static ActivityController<Activity> foreground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle();
        return activity;
    }

    private static Instance instance() {
        return (Instance) MOCA.getInstance();
    }

    private static ProximityManager proximity() {
        return (ProximityManager) MOCA.getProximityService();
    }

    /**
     * Takes the next started activity, checks that it is WebPageActivity with the expected extra,
     * then builds it to reach the WebView, the first child of its content view.
     */
    private WebView startedWebPage(String extra, String value) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(value, started.getStringExtra(extra));
        Activity page = Robolectric.buildActivity(WebPageActivity.class, started).setup().get();
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void beaconInRangeReachesTheAppAndFiresTheMessageAsAToast() {
        instance().setProperty("member", "yes");
        foreground();
        scan(door(2.0));

        // On entry the beacon comes first, then the place, then the zone.
        assertEquals(List.of("didEnterRange:beacon-door:Near", "didEnterPlace:place-store",
                "didEnterZone:zone-entrance"), listener.calls);
        assertEquals("Welcome to the flagship store!", ShadowToast.getTextOfLatestToast());
        // The zone and place experiences triggered at the same time wait for the handler's gap.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundTheMessageIsALocalNotificationTaggedWithTheAction() {
        instance().setProperty("member", "yes");
        // Pausing and stopping the only activity sends the app to the background before the scan.
        foreground().pause().stop();
        TestHost.idle();
        scan(door(2.0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the experience id as its tag and 0 as its id.
        Notification notification = shadowOf(nm).getNotification("exp-welcome", 0);
        assertEquals("Welcome to the flagship store!",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void segmentRejectingTheInstanceSkipsItsExperienceAndTheUrlActionOpensTheWebPage() {
        // Without the member property the welcome's segment rejects the instance, so only the URL
        // experience acts.
        foreground();
        scan(door(2.0));

        assertNull(ShadowToast.getTextOfLatestToast());
        WebView web = startedWebPage("com.dortaro.moca.ui.ACTION_URL", "https://shop.example/offers");
        assertEquals("https://shop.example/offers", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void beaconTriggersWithoutProximityFireOnComingAndOnLeavingAfterATrackedSighting() throws Exception {
        foreground();
        scan(kiosk());
        // Index 2 is the kiosk beacon, in the order of the loaded data.
        MOCABeacon kiosk = MOCA.getProximityService().getBeacons().get(2);
        assertEquals(MOCARegionState.Inside, kiosk.getState());
        // The composite action shows its message and adds its tag.
        assertEquals("Order here and skip the queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1.0, instance().getTagValue("kiosk"), 0);

        Thread.sleep(5000);  // the handler's gap, and a sighting of more than 3 s
        // An empty scan takes the kiosk out of range, which fires its leaving trigger.
        scan();
        assertEquals(MOCARegionState.Outside, kiosk.getState());
        assertEquals("Your order is on its way.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        StorageManager.getInstance().uploadAsync();
        TestHost.idle();
        List<String> actions = new ArrayList<>();
        Long dwellTime = null;
        // Collects "experience:verb" for each _action event, and the dwell time of the sighting
        // event.
        for (Map<String, Object> event : TestHost.cloud.getEvents()) {
            if ("_action".equals(event.get("type")))
                actions.add(event.get("experience") + ":" + event.get("verb"));
            if ("sighting".equals(event.get("verb")))
                dwellTime = (Long) event.get("visit.dwellTime");
        }
        assertTrue(actions.containsAll(List.of("exp-kiosk-hello:show_message", "exp-kiosk-hello:add_tag")));
        // The 5 s sleep inside the sighting gives a dwell time of at least 5.
        assertTrue(dwellTime >= 5);
    }

    @Test
    public void compositeTriggerFiresWhenAllItsChildrenHold() {
        // The vip property lets every child of the composite trigger hold at once.
        instance().setProperty("vip", "yes");
        foreground();
        scan(door(2.0));
        assertEquals("Welcome back, VIP!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appAnswersCustomTriggersAndItsTrueFiresTheExperience() {
        // The listener answers true only for the loyalty custom trigger.
        listener.heldCustomTrigger = "loyalty";
        foreground();
        scan(kiosk());
        // No pass app is installed: the card opens its store page.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://"));
    }

    @Test
    public void firedTagExperienceDoesNotRepeatAndTheNextOneFiresAfterTheGap() throws Exception {
        // The filter holds back every action during the entry scan and allows them from the exit
        // scan on.
        boolean[] allowed = {false};
        MOCA.getProximityService().setActionFilter(() -> allowed[0]);
        foreground();
        scan(door(2.0));
        allowed[0] = true;
        // Leaving the place adds its tag; leaving the zone waits for the handler's gap.
        scan();
        assertEquals(1.0, instance().getTagValue("visitor"), 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        Thread.sleep(5000);
        // The visitor tag stays at 1.0 because its experience does not fire again; after the gap
        // the kiosk's experience opens the video URL.
        scan(kiosk());
        assertEquals(1.0, instance().getTagValue("visitor"), 0);
        startedWebPage("com.dortaro.moca.ui.ACTION_URL", "https://shop.example/video.mp4");
    }

    @Test
    public void htmlTagAndCardActionsOfTheData() {
        foreground();
        // Fires the action of the experience with this id, as a push would, with no trigger
        // involved.
        proximity().handleActionFromPush("exp-menu");
        WebView web = startedWebPage("com.dortaro.moca.ui.ACTION_EMBEDDED_HTML", "<h1>Today's menu</h1>");
        assertEquals("<h1>Today's menu</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        proximity().handleActionFromPush("exp-goodbye");
        assertTrue(instance().containsTag("visitor"));
        assertEquals(1.0, instance().getTagValue("visitor"), 0);

        // No pass app is installed: the card opens its store page.
        proximity().handleActionFromPush("exp-card");
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.attidomobile.passwallet&referrer=https"));
    }

    @Test
    public void customActionListenerTakesTheActionInsteadOfTheDefaultHandler() {
        instance().setProperty("member", "yes");
        foreground();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the action listener; it logs each method name with its first
        // argument and returns null.
        MOCA.getProximityService().setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOCAProximityService.ActionListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + ":" + args[0]);
                    return null;
                }));
        scan(door(2.0));
        // Only the message reaches the custom listener, and no toast appears because the default
        // handler is not used.
        assertEquals(List.of("displayNotificationAlert:Welcome to the flagship store!"), calls);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionFilterAnsweringFalseDropsTheActions() {
        instance().setProperty("member", "yes");
        foreground();
        MOCA.getProximityService().setActionFilter(() -> false);
        scan(door(2.0));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingRangeExitsBeaconZoneAndPlaceAndIsKeptInTheProfileHistory() {
        scan(door(2.0));
        scan();

        assertTrue(listener.calls.containsAll(List.of("didExitRange:beacon-door",
                "didExitZone:zone-entrance", "didExitPlace:place-store")));
        // The profile's beacons history is keyed by beacon id and holds counts of enters, exits
        // and sightings.
        Map<?, ?> beacons = (Map<?, ?>) instance().getProfile().serialize().getProperty("beacons");
        Map<?, ?> door = (Map<?, ?>) beacons.get("beacon-door");
        assertEquals(1L, door.get("enters"));
        assertEquals(1L, door.get("exits"));
        assertEquals(1L, door.get("sightings"));

        // The history survives a restart.
        MOCA.shutdown();
        TestHost.idle();
        // Initializing again loads the stored profile, so the sighting count is still 1.
        MOCA.initializeSDK(app, MOCAConfig.getDefault(TestHost.APP_KEY, TestHost.APP_SECRET));
        beacons = (Map<?, ?>) instance().getProfile().serialize().getProperty("beacons");
        assertEquals(1L, ((Map<?, ?>) beacons.get("beacon-door")).get("sightings"));

        // Stopped and started again, proximity watches the data it holds.
        TestHost.idle();
        // Disabling, enabling and starting proximity again must resume ranging of the beacons it
        // already holds.
        proximity().setEnabled(false);
        proximity().setEnabled(true);
        proximity().start();
        scan(door(2.0));
        assertEquals(MOCARegionState.Inside, MOCA.getProximityService().getBeacons().get(0).getState());

        // A stop before the beacon service connects unbinds it.
        proximity().setEnabled(false);
        proximity().setEnabled(true);
        proximity().start();
        MOCA.shutdown();
        TestHost.idle();
        // After the shutdown no bound service connections remain.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void exactlyOnceExperienceDoesNotFireAgainAfterARestart() {
        instance().setProperty("member", "yes");
        foreground();
        scan(door(2.0));
        assertEquals(1, ShadowToast.shownToastCount());

        MOCA.shutdown();
        MOCA.initializeSDK(app, MOCAConfig.getDefault(TestHost.APP_KEY, TestHost.APP_SECRET));
        TestHost.idle();
        foreground();
        // The same scan after a restart shows no new toast because the exactly-once welcome
        // already fired, and the zone's experience starts an activity instead.
        scan(door(2.0));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull("the zone's experience fires instead", shadowOf(app).getNextStartedActivity());
    }

    /**
     * Finds exp-jingle and puts its trigger's beacon into Immediate proximity at 0.2, keyed by the
     * lowercase UUID with major 100 and minor 2, so the trigger can hold when evaluated directly.
     */
    private static Experience jingle() {
        BeaconState till = new BeaconState();
        till.setKey(UUID.toLowerCase() + ";100;2;");
        till.setProximity(MOCAProximity.Immediate);
        till.setAccuracy(0.2);
        for (Experience e : proximity().getExperiences())
            if (e.getId().equals("exp-jingle")) {
                ((com.dortaro.moca.proximity.Beacon) e.getTrigger().getSource().getBeacon()).updateState(till);
                return e;
            }
        return null;
    }

    @Test
    public void repeatRuleAllowsAnotherFiringOnlyAfterItsWait() {
        // A proxy ActionHandler answers true to every boolean method and null otherwise, so only
        // the experience's own rules decide.
        ActionHandler allowAll = (ActionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActionHandler.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        Date t0 = new Date();
        assertTrue(jingle().evaluateWithTime(t0, allowAll));
        // The wait holds across a restart.
        MOCA.shutdown();
        MOCA.initializeSDK(app, MOCAConfig.getDefault(TestHost.APP_KEY, TestHost.APP_SECRET));
        TestHost.idle();
        Experience jingle = jingle();
        // A firing 59 s after the first is refused and one at 60 s is allowed, so the 60 s wait
        // was kept across the restart.
        assertFalse(jingle.evaluateWithTime(new Date(t0.getTime() + 59_000), allowAll));
        assertTrue(jingle.evaluateWithTime(new Date(t0.getTime() + 60_000), allowAll));
    }

    @Test
    public void openedLinksKeepTheirCaseAndAVideoFromAPushNeedsNoActivity() {
        // A handler built directly on the lib context, apart from the proximity manager.
        DefaultActionHandler handler = new DefaultActionHandler(MOCA.getLibContext());
        Action action = proximity().getExperiences().get(0).getAction();
        // The opened URI keeps its mixed case exactly as given.
        handler.didFiredOpenUrl(Situation.Proximity, action, "shop://Offers/ABC");
        assertEquals("shop://Offers/ABC", shadowOf(app).getNextStartedActivity().getDataString());
        // No activity is in the foreground in this test, yet the push-clicked video still starts
        // an activity with its URL.
        handler.didFiredPlayVideo(Situation.PushClicked, action, "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void handlerKeepsFiveSecondsBetweenActionsExceptForPushes() {
        DefaultActionHandler handler = new DefaultActionHandler(MOCA.getLibContext());
        Action action = proximity().getExperiences().get(0).getAction();
        // Records a firing at the current time; checkActionFire then compares later times against
        // it.
        handler.actionDidFired(Situation.Proximity, action, null);
        long now = System.currentTimeMillis();
        // 4 s after a firing a proximity action is refused while a push-clicked one is allowed;
        // 5.1 s after, the proximity action is allowed again.
        assertFalse(handler.checkActionFire(Situation.Proximity, action, null, new Date(now + 4_000)));
        assertTrue(handler.checkActionFire(Situation.PushClicked, action, null, new Date(now + 4_000)));
        assertTrue(handler.checkActionFire(Situation.Proximity, action, null, new Date(now + 5_100)));
    }
}
