package com.quarovel.adviqo.adviqo_android.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IPackageHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;

import net.hockeyapp.android.CrashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackTest extends AppTestBase {
    /** What the Adjust SDK queues for sending (its package handler, replaced by a recorder). */
    private final List<ActivityPackage> adjust = new ArrayList<>();

    @Before
    public void trackersAsOnADevice() {
        // A device grants the manifest's INTERNET at install; Robolectric does not, so Adjust refused
        // to start in AQApp.onCreate. Grant it and run the app's tracker set-up again.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Only addPackage is recorded. Every other call returns null, which a method with a
        // primitive return type would turn into a NullPointerException.
        AdjustFactory.setPackageHandler((IPackageHandler) Proxy.newProxyInstance(IPackageHandler.class.getClassLoader(),
                new Class<?>[]{IPackageHandler.class}, (p, m, a) -> {
                    // The lock is needed because Adjust calls the handler on its own thread while
                    // the test reads the list.
                    if (m.getName().equals("addPackage")) synchronized (adjust) { adjust.add((ActivityPackage) a[0]); }
                    return null;
                }));
        // Teardown makes the next start of Adjust build a new instance, which takes the recording
        // handler.
        Adjust.getDefaultInstance().teardown(false);
        GoogleAnalytics.getInstance(app).setDryRun(true); // hits are built but not sent out of this machine
        // Set-up runs again now that the permissions are granted.
        Track.initTracker(app);
    }

    @After
    public void stopAdjust() {
        // Teardown and clearing the factory's handler keep later tests from recording into this
        // test's list.
        Adjust.getDefaultInstance().teardown(false);
        AdjustFactory.setPackageHandler(null);
    }

    private Map<String, String> adjustPackage(String path, String key, String value) throws Exception {
        // A one-element array lets the lambda hand back what it found.
        final Map<String, String>[] found = new Map[1];
        waitFor(path + " " + value + " to Adjust", () -> {
            synchronized (adjust) {
                for (ActivityPackage p : adjust)
                    if (p.getPath().equals(path) && (key == null || value.equals(p.getParameters().get(key))))
                        found[0] = p.getParameters();
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static boolean flurryGot(String msg) {
        for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("FlurryAgent(stand-in)"))
            if (li.msg.equals(msg)) return true;
        return false;
    }

    @Test
    public void mainScreenReportsToTrackers() throws Exception {
        signedInUser(true, 100);
        MainActivity main = launchApp(true);
        waitFor("timeline", () -> main.getFragmentManager().findFragmentById(R.id.frag_place1) instanceof TimelineFragment, 10000);

        // Google Analytics: the tracker is built from R.xml.global_tracker
        Field f = Track.class.getDeclaredField("mGATracker");
        f.setAccessible(true);
        Tracker ga = (Tracker) f.get(null);
        assertNotNull(ga);
        assertEquals("UA-00000000-0", ga.get("&tid"));
        assertEquals("1", ga.get("&aip"));
        // Flurry: session of the screen and its event; Adjust: the session begun by onResume
        assertTrue(flurryGot("onStartSession MainActivity"));
        assertTrue(flurryGot("logEvent open_app - Main activity opened"));
        assertEquals("000000000000", adjustPackage("/session", null, null).get("app_token"));
        main.showFragment(AccountFragment.class, null); // each screen is tracked under its own name
        waitFor("account screen tracked", () -> flurryGot("logEvent open_screen - Account"), 10000);
        // HockeyApp: no id in R.string.HOCKEY_APP_ID, so the crash manager is not registered
        Field hockey = CrashManager.class.getDeclaredField("identifier");
        hockey.setAccessible(true);
        assertNull(hockey.get(null));
    }

    @Test
    public void adjustGetsRevenueInEuroAndTheTokensOfActions() throws Exception {
        signedInUser(true, 0);
        launchApp(true);
        adjustPackage("/session", null, null);

        // Amounts are in hundredths: 199 * 0.92 / 100 = 1.8308 EUR.
        Track.trackeRevenue(199, "USD"); // rate of the currency service: 0.92
        Map<String, String> ev = adjustPackage("/event", "event_token", "xoh2a5");
        assertEquals(1.8308, Double.parseDouble(ev.get("revenue")), 1e-6);
        assertEquals("EUR", ev.get("currency"));
        // Cleared so that the next lookup cannot find the previous event with the same token.
        adjust.clear();
        // Lowercase "eur" counts as euro: 500 / 100 = 5.0, with no conversion.
        Track.trackeRevenue(500, "eur");
        assertEquals(5.0, Double.parseDouble(adjustPackage("/event", "event_token", "xoh2a5").get("revenue")), 1e-6);
        adjust.clear();
        // 300 / 100 = 3.0.
        Track.trackeRevenue(300, "XYZ"); // no rate known: sent unconverted
        assertEquals(3.0, Double.parseDouble(adjustPackage("/event", "event_token", "xoh2a5").get("revenue")), 1e-6);

        Track.sendEvent("open_screen", "ask question"); // neither button nor action: not for Adjust
        Track.sendEvent("button", "ask question");
        Track.sendEvent("action", "ask question");
        adjustPackage("/event", "event_token", "3anwjo");
        adjustPackage("/event", "event_token", "6pbwd3");
        // Gives any event that should not be there time to arrive before the count.
        idleFor(500);
        synchronized (adjust) {
            // After the clear: the XYZ revenue event plus the button and action events;
            // open_screen added nothing.
            assertEquals(3, adjust.size());
        }
    }
}
