package com.quarovel.adviqo.adviqo_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTestReset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric (AQApp from the manifest) against the local backend (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SERVER = "http://127.0.0.1:1337/parse/";
    public static final String APP_ID = "adviqoAppId";
    public static final String MASTER_KEY = "adviqoMasterKey";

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
