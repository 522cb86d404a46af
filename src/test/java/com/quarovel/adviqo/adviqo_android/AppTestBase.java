package com.quarovel.adviqo.adviqo_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the app in Robolectric (AQApp from the manifest) against the local backend (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SERVER = "http://127.0.0.1:1337/parse/";
    public static final String APP_ID = "adviqoAppId";
    public static final String MASTER_KEY = "adviqoMasterKey";

    /** Each test is a new process: no static state of the app's is left from the test before. */
    @Before
    public void newProcess() {
        // These names must match the app's static fields; a renamed field makes setStaticField
        // throw, and every test then fails in set-up.
        ReflectionHelpers.setStaticField(AQContext.class, "sProfile", null);
        ReflectionHelpers.setStaticField(ViewUtils.class, "mPrefToastTime", 0L);
        // Nulling the support library's singleton drops the receivers that the previous test's app
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each test starts with MainActivity counted as not in front.
        MainActivity.isActive = false;
    }

    @After
    public void resetParse() {
        ParseTestReset.reset(); // AQApp.onCreate initialises Parse again in the next test
    }

    /** Runs the main looper (paused in Robolectric) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The timeout is wall-clock time; idle() runs only what is already due and does not
        // advance looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            // A null result counts as not yet.
            if (ok != null && ok) return;
            // Real time passes between rounds so that Parse and HTTP threads can progress and post
            // their results.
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
        // getNextStartedActivity consumes the intent, so the next call returns the one after it,
        // or null.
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
                // nanoTime varies the username between runs; for example, a remainder of 5 gives
                // "0049170100000005".
                String phone = "0049170" + (100000000L + (System.nanoTime() % 899999999L));
                User u = new User();
                u.setUsername(phone);
                u.setPassword("secret1");
                u.signUp();
                // The client does not set these flags itself, so the master key writes them and
                // fetch brings them into the local user.
                master("PUT", "users/" + u.getObjectId(), new JSONObject().put("phoneNumber", phone)
                        .put("phoneVerified", true).put("tempAccount", false));
                u.fetch();
                if (profileDone) {
                    AQUser aq = new AQUser();
                    aq.setUser(u);
                    aq.setName("Tester");
                    aq.setGender(User.GENDER_FEMALE);
                    // In the deprecated Date constructor the year counts from 1900 and the month
                    // is 0-based, so this is 24 April 1980.
                    aq.setBirthday(new Date(80, 3, 24));
                    ParseACL acl = new ParseACL(u);
                    acl.setPublicReadAccess(true);
                    aq.setACL(acl);
                    aq.save();
                }
                if (credits > 0) {
                    // Credits are given as a gift CreditTransaction row, written with the master
                    // key.
                    master("POST", "classes/CreditTransaction", new JSONObject().put("userId", u.getObjectId())
                            .put("type", "GIFT_TRANSACTION").put("currencyUnits", credits));
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        // Waits at most 30 s; failure[0] is read only after join, which makes the thread's write
        // visible once it has finished.
        t.join(30000);
        if (failure[0] != null) throw failure[0];
        // signUp made this user the current one.
        assertNotNull(ParseUser.getCurrentUser());
        // The app's cached profile user is reset after the server-side changes above.
        AQContext.getProfile().resetMyUser();
        return User.getCurrentUser();
    }

    /** Starts the app from its launcher (SplashScreen) and returns the screen it opens after 4 s. */
    public static <A extends Activity> A launchApp(boolean helpAlreadyShown) throws Exception {
        Prefs.setHelpScreenAlreadyShown(helpAlreadyShown);
        Robolectric.buildActivity(SplashScreen.class).setup();
        // 4100 ms of looper time passes the splash's delay, so it has already started the next
        // screen.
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
        // getInputStream throws for error statuses, so the body of an error is read from the error
        // stream and goes into the assertion message.
        InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
        // The "\A" delimiter reads the whole stream as one token; an empty body makes next() throw
        // NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Any status of 300 or more fails the test, with method, path, status and body in the
        // message.
        assertTrue(method + " " + path + " -> " + code + " " + text, code < 300);
        return new JSONObject(text);
    }

    /** Rows of a class matching a where clause, oldest first (master key). */
    public static JSONArray find(String cls, JSONObject where) throws Exception {
        // The where clause is JSON and URL-encoded; order=createdAt puts the oldest first.
        return master("GET", "classes/" + cls + "?order=createdAt&where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The user's AQUser row, as the server holds it (master key). */
    public static JSONObject aqUser(User u) throws Exception {
        // getJSONObject(0) throws if the user has no AQUser row.
        return find("AQUser", new JSONObject().put("user", ptr("_User", u.getObjectId()))).getJSONObject(0);
    }

    public static JSONObject ptr(String cls, String id) throws Exception {
        // Parse's REST form of a pointer, used both in where clauses and in bodies.
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    /** Changes the user on the server and fetches it into the app's current user. */
    public static void updateUser(ParseUser u, JSONObject fields) throws Exception {
        master("PUT", "users/" + u.getObjectId(), fields);
        // fetch blocks, so it runs off the main thread.
        inBackground(u::fetch);
    }

    public interface Work { void run() throws Exception; }

    /** Runs Parse's blocking calls off the main thread, as the app does; what fails there fails the test. */
    public static void inBackground(Work work) throws Exception {
        // FutureTask hands an exception from the work to get(), wrapped in ExecutionException.
        FutureTask<Object> task = new FutureTask<>(() -> { work.run(); return null; });
        new Thread(task).start();
        // After 30 s this throws TimeoutException and leaves the thread running.
        task.get(30, TimeUnit.SECONDS);
    }

    /** The screen MainActivity shows. */
    public static Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.frag_place1);
    }

    /** The text of the app's last toast (a custom view), or null. */
    public static String toast() {
        // The app's toast layout must hold a TextView with R.id.message; otherwise this throws
        // NullPointerException.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    /** True once the app's own toast with this text was shown. */
    public static boolean toasted(String text) {
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (text.equals(((TextView) t.getView().findViewById(R.id.message)).getText().toString())) return true;
        }
        return false;
    }

    /** Picks a date in the birthday field's date picker. */
    public static void pickDate(Activity a, int year, int month, int day) {
        a.findViewById(R.id.profile_date_tv).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, as in Calendar.
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The value set by the click reaches the field only after this looper run.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click
    }

    /** Mobile and wifi (what Utils.isNetworkOnline asks) connected or not. */
    public static void online(boolean on) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI.
        for (int type = 0; type < 2; type++) {
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Drags a swipeable row's foreground from x to the left edge, as a finger does. */
    public static void swipeLeft(View front, float x) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t; their event times are t, t+50, t+300 and t+600 ms.
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // A short 40 px move comes first, so the row sees a drag begin before the long move to x =
        // 10.
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 40, 10, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 10, 10, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, 10, 0));
        // Looper time for the row to settle after the finger is lifted.
        idleFor(1000);
    }
}
