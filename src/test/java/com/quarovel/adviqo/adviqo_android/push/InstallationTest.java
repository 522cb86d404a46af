/*
 * Checks that Parse's installation row on the server follows whoever is signed in on this device,
 * and that Parse chooses GCM push once Google's services framework package is installed. The first
 * test goes through the welcome screen's later button to a temporary account, waits for the
 * installation to point at it, then signs in a second account and asks the app to update the
 * installation. Server state is read with the master key through installationUser, polled by
 * waitFor.
 */
package com.quarovel.adviqo.adviqo_android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.app.AQApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;

public class InstallationTest extends AppTestBase {

    /**
     * Yields the objectId of the user the installation points to, or null when there is not
     * exactly one matching row or that row has no user yet, so waitFor keeps polling until the
     * server catches up.
     */
    private static String installationUser() throws Exception {
        String where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()).toString();
        JSONArray r = master("GET", "installations?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        return r.length() == 1 && r.getJSONObject(0).has("user") ? r.getJSONObject(0).getJSONObject("user").getString("objectId") : null;
    }

    @Test
    public void installationCarriesTheSignedInUser() throws Exception {
        Activity register = launchApp(false);
        waitFor("welcome", () -> register.findViewById(R.id.welcome_later_btn) != null, 10000);
        View later = register.findViewById(R.id.welcome_later_btn);
        assertTrue(later.performClick());
        waitFor("temporary account", () -> ParseUser.getCurrentUser() != null, 20000);
        String first = ParseUser.getCurrentUser().getObjectId();
        waitFor("installation of " + first, () -> first.equals(installationUser()), 20000);

        // another account signs in on this device (as the retrieve-account screen does)
        String phone = "0049170" + (100000000L + System.nanoTime() % 899999999L);
        // Created on the server with the master key rather than through the app, so the app's
        // current user is still the first account until the logIn below.
        master("POST", "users", new JSONObject().put("username", phone).put("password", "pw1234"));
        // logIn blocks on the network, so it runs off the main thread as the app's own calls do.
        inBackground(() -> ParseUser.logIn(phone, "pw1234"));
        String second = ParseUser.getCurrentUser().getObjectId();
        // A sign-in made outside the app's screens does not update the installation by itself, so
        // the test calls what the retrieve-account screen would.
        AQApp.getInstance().updateInstallation();
        waitFor("installation of " + second, () -> second.equals(installationUser()), 20000);
    }

    /** On a device with Google's services, Parse finds what GCM push needs in the app's manifest. */
    @Test
    public void manifestSetsUpGcmPush() throws Exception {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
        Class<?> manifestInfo = Class.forName("com.parse.ManifestInfo");
        Class<?> pushType = Class.forName("com.parse.PushType");
        // Clearing the push type first makes getPushType work it out again with the gsf package
        // now installed; the second call clears it again afterwards.
        ReflectionHelpers.callStaticMethod(manifestInfo, "setPushType", ReflectionHelpers.ClassParameter.from(pushType, null));
        assertEquals("gcm", ReflectionHelpers.callStaticMethod(manifestInfo, "getPushType").toString());
        ReflectionHelpers.callStaticMethod(manifestInfo, "setPushType", ReflectionHelpers.ClassParameter.from(pushType, null));
    }
}
