/*
 * Checks the first launch for a user with no Parse session. The app's launcher intent must open
 * SplashScreen, which finishes after about four seconds and starts RegisterActivity with action
 * start_main. RegisterActivity's register_fragment container must then hold WelcomeScreenFragment
 * showing its header.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterActivity;
import com.quarovel.adviqo.adviqo_android.ui.register.WelcomeScreenFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenTest extends AppTestBase {
    @Test
    public void newUserGetsWelcomeScreenAfterSplash() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        // A null current user is the precondition that makes this the new-user path.
        assertNull(ParseUser.getCurrentUser());

        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Idling 3900 and then 200 more brackets the 4 s wait: nothing is started just before it,
        // and the splash is finishing just after.
        idleFor(3900);
        assertNull("splash waits 4 s", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        idleFor(200);
        assertTrue(splash.isFinishing());

        RegisterActivity register = followStarted();
        assertEquals("start_main", register.getIntent().getAction());
        // Polls for up to 5000 instead of checking once, since the fragment may be attached after
        // the activity starts.
        waitFor("welcome screen", () -> register.getFragmentManager()
                .findFragmentById(R.id.register_fragment) instanceof WelcomeScreenFragment, 5000);
        assertNotNull(register.findViewById(R.id.welcome_header));
    }
}
