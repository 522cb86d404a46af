package com.quarovel.adviqo.adviqo_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseACL;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.start.SplashScreen;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric (AQApp from the manifest) against the local backend (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SERVER = "http://127.0.0.1:1337/parse/";
    public static final String APP_ID = "adviqoAppId";
    public static final String MASTER_KEY = "adviqoMasterKey";

    /** Each test is a new process: no static state of the app's is left from the test before. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(AQContext.class, "sProfile", null);
        ReflectionHelpers.setStaticField(ViewUtils.class, "mPrefToastTime", 0L);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity.isActive = false;
    }

    @After
    public void resetParse() {
        ParseTestReset.reset(); // AQApp.onCreate initialises Parse again in the next test
    }

    /** Runs the main looper (paused in Robolectric) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets delayed messages of the main looper run, as if the time had passed. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the activity that the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A followStarted() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<A> cls = (Class<A>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    /**
     * Signs up a user that has verified its phone (the backend's part done with the master key), with
     * an AQUser profile (name, birthday, gender) when profileDone, and gives it credits. Runs off the
     * main thread, as Parse's blocking calls must.
     */
    public static User signedInUser(boolean profileDone, int credits) throws Exception {
        final Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                String phone = "0049170" + (100000000L + (System.nanoTime() % 899999999L));
                User u = new User();
                u.setUsername(phone);
                u.setPassword("secret1");
                u.signUp();
                master("PUT", "users/" + u.getObjectId(), new JSONObject().put("phoneNumber", phone)
                        .put("phoneVerified", true).put("tempAccount", false));
                u.fetch();
                if (profileDone) {
                    AQUser aq = new AQUser();
                    aq.setUser(u);
                    aq.setName("Tester");
                    aq.setGender(User.GENDER_FEMALE);
                    aq.setBirthday(new Date(80, 3, 24));
                    ParseACL acl = new ParseACL(u);
                    acl.setPublicReadAccess(true);
                    aq.setACL(acl);
                    aq.save();
                }
                if (credits > 0) {
                    master("POST", "classes/CreditTransaction", new JSONObject().put("userId", u.getObjectId())
                            .put("type", "GIFT_TRANSACTION").put("currencyUnits", credits));
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join(30000);
        if (failure[0] != null) throw failure[0];
        assertNotNull(ParseUser.getCurrentUser());
        AQContext.getProfile().resetMyUser();
        return User.getCurrentUser();
    }

    /** Starts the app from its launcher (SplashScreen) and returns the screen it opens after 4 s. */
    public static <A extends Activity> A launchApp(boolean helpAlreadyShown) throws Exception {
        Prefs.setHelpScreenAlreadyShown(helpAlreadyShown);
        Robolectric.buildActivity(SplashScreen.class).setup();
        idleFor(4100);
        return followStarted();
    }

    /** A REST call to parse-server with the master key (the tests play the backend's other side). */
    public static JSONObject master(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(method + " " + path + " -> " + code + " " + text, code < 300);
        return new JSONObject(text);
    }
}
