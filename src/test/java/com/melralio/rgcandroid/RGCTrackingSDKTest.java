/*
 * Tests the tracking singleton under Robolectric against a local stub tracker server. Before each
 * test, the app's RT_APP meta-data is set to "demo", a TrackerServer is started and the RT_TRACKER
 * system property is pointed at it; afterwards the server is stopped and the property cleared.
 * Tests call getMe, getUserAgent, send and sendInstall, then check the events the stub received or
 * the RT_CONST and RT_GARBAGE preferences the SDK writes. Most checks of the server or of stored
 * events go through await, since sends finish on other threads.
 */
package com.melralio.rgcandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.TrackerServer;

/**
 * The singleton keeps the device id for the whole JVM, while each test gets empty preferences:
 * the names keep the device id test first, while RT_ME is still to be written.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RGCTrackingSDKTest {
    /**
     * The instance is JVM-wide, so any state it holds in memory carries across tests, unlike the
     * preferences.
     */
    private final RGCTrackingSDK sdk = RGCTrackingSDK.getInstance();
    private Application app;
    private TrackerServer tracker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("RT_APP", "demo");
        // Writes the meta-data into the package info the shadowed PackageManager hands out, so a
        // lookup of application meta-data finds RT_APP.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        tracker = new TrackerServer(0);
        // The URL is built from port() so it follows whichever port the stub ended up on.
        System.setProperty("RT_TRACKER", "http://127.0.0.1:" + tracker.port());
    }

    @After
    public void tearDown() {
        tracker.stop();
        System.clearProperty("RT_TRACKER");
    }

    @Test
    public void deviceIdIsKeptUnderRtMe() {
        String id = sdk.getMe(app);

        // Three shapes pass: the literal android_id, colon-separated upper-case hex pairs such as
        // 0A:1B, or a 36-character lower-case hex-and-dash string.
        assertTrue(id, id.matches("android_id|([0-9A-F]{2}:)+[0-9A-F]{2}|[0-9a-f-]{36}"));
        // The second call must then return the stored value rather than a new one.
        assertEquals(id, preferences("RT_CONST").getString("RT_ME", ""));
        assertEquals(id, sdk.getMe(app));
    }

    @Test
    public void errorPaths() throws Exception {
        // Only the two-argument overload has its messages checked; the map overload is only
        // checked to throw.
        assertEquals("Can't send with empty 'withEvent' param",
                assertThrows(Exception.class, () -> sdk.send("", app)).getMessage());
        assertEquals("Install event should be send with 'sendInstall()' method",
                assertThrows(Exception.class, () -> sdk.send("install", app)).getMessage());
        assertThrows(Exception.class, () -> sdk.send("", new HashMap<>(), app));
        // The capitalised "Install" is rejected too.
        assertThrows(Exception.class, () -> sdk.send("Install", new HashMap<>(), app));

        // the status check fails with the tracker down, so the event is stored
        tracker.stop();
        sdk.send("unsent", app);
        // storedEvent reads the first RT_GARBAGE value, which is the event name when one event is
        // stored.
        assertEquals("unsent", await(() -> storedEvent()));
    }

    @Test
    public void eventWithDataKeepsTheDefaultsOverSameNamedPairs() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("level", "3");
        // This "_n" is expected to be lost: the expected map keeps Build.MODEL under "_n".
        data.put("_n", "mine");
        sdk.send("level_up", data, app);

        Map<String, String> expected = defaults();
        expected.put("level", "3");
        assertEquals(expected, await(() -> received("level_up")).fields());
    }

    @Test
    public void installIsSentOnce() throws Exception {
        sdk.sendInstall(app);
        assertEquals(defaults(), await(() -> received("install")).fields());
        // The RT_INSTALL flag in RT_CONST marks the install as done.
        assertTrue(preferences("RT_CONST").getBoolean("RT_INSTALL", false));

        sdk.sendInstall(app);
        sdk.send("open", app);
        // Waiting for "open" gives the second sendInstall time to finish before installs are
        // counted.
        await(() -> received("open"));
        assertEquals(1, tracker.received.stream().filter(e -> e.name().equals("install")).count());
    }

    @Test
    public void namedEventGoesToTheAppsTrack() throws Exception {
        sdk.send("open", app);

        TrackerServer.Event event = await(() -> received("open"));
        assertEquals("demo", event.app());
        assertEquals(defaults(), event.fields());
    }

    @Test
    public void offlineEventGoesOutWithTheNextSend() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, sends are stored instead of posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.send("lost", app);
        sdk.send("lost_too", app);
        // The probe yields null until both events are stored, so await keeps polling.
        await(() -> stored().size() == 2 ? true : null);

        // a path the tracker doesn't serve: the status check gets an answer, the event a 404
        shadowOf(connectivity).setActiveNetworkInfo(network);
        System.setProperty("RT_TRACKER", "http://127.0.0.1:" + tracker.port() + "/none");
        sdk.send("refused", app);
        await(() -> stored().size() == 3 ? true : null);
        // The key of a stored entry reappears inside the "_p[...]" field name, so any one key
        // serves.
        String time = stored().keySet().iterator().next();

        System.setProperty("RT_TRACKER", "http://127.0.0.1:" + tracker.port());
        sdk.send("found", app);
        Map<String, String> fields = await(() -> received("found")).fields();
        assertTrue(fields.containsKey("_p[" + time + "]"));
        // The values are sorted, so the order in which pending events are attached doesn't matter.
        assertEquals(List.of("lost", "lost_too", "refused"), fields.entrySet().stream()
                .filter(e -> e.getKey().startsWith("_p[")).map(Map.Entry::getValue).sorted().toList());
        // Sending "found" also empties RT_GARBAGE, with no await needed because the event was
        // already received.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void userAgentIsCachedUnderRtUa() {
        String agent = sdk.getUserAgent(app);

        assertFalse(agent.isEmpty());
        assertEquals(agent, preferences("RT_CONST").getString("RT_UA", ""));
        // Overwriting the stored agent proves that the next call reads the cache instead of
        // recomputing.
        preferences("RT_CONST").edit().putString("RT_UA", "cached").commit();
        assertEquals("cached", sdk.getUserAgent(app));
    }

    /**
     * Expected base fields of every event; getMe and getUserAgent return their stored values, so
     * they match what the send used.
     */
    private Map<String, String> defaults() {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("_o", Build.VERSION.RELEASE);
        defaults.put("_n", Build.MODEL);
        defaults.put("_i", sdk.getMe(app));
        defaults.put("ua", sdk.getUserAgent(app));
        return defaults;
    }

    private SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private TrackerServer.Event received(String name) {
        return tracker.received.stream().filter(e -> e.name().equals(name)).findFirst().orElse(null);
    }

    private String storedEvent() {
        return (String) stored().values().stream().findFirst().orElse(null);
    }

    private Map<String, ?> stored() {
        return preferences("RT_GARBAGE").getAll();
    }

    /** The sends run on threads of their own: polls for up to ten seconds. */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // 100 tries at 100 ms each give the ten seconds; a null probe result means not yet.
        for (int i = 0; i < 100; i++) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing arrived in ten seconds");
    }
}
