/*
 * Drives the change-password screen of MainActivity under Robolectric and checks each outcome
 * against the server by logging in with the password that should now be valid. Each test first
 * marks a signed-in user as having set its own password. It reaches ChangePasswordFragment either
 * from the profile screen's link or from a start_change_pw launch intent, then fills the three
 * fields and presses OK through enter. Outcomes are read from the shown fragment, the latest toast
 * and a login request with the old or new password.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileTest.openProfile;
import static com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileTest.setText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

public class ChangePasswordTest extends AppTestBase {

    /**
     * Marks the user as having its own password with a PUT on its users entry; the tests then type
     * secret1 as the current password.
     */
    static User userWithOwnPassword(boolean profileDone) throws Exception {
        User u = signedInUser(profileDone, 0);
        master("PUT", "users/" + u.getObjectId(), new JSONObject().put("ownPasswordSet", true));
        return u;
    }

    /**
     * Fills the old, new and repeated password in that order and then presses OK, so each call is
     * one complete attempt.
     */
    static void enter(MainActivity main, String old, String pw1, String pw2) {
        setText(main, R.id.change_pw_old_pw, old);
        setText(main, R.id.change_pw_pw1, pw1);
        setText(main, R.id.change_pw_pw2, pw2);
        main.findViewById(R.id.change_pw_ok_btn).performClick();
    }

    /**
     * Requests a login with the given password to show that it is the user's current one; only the
     * password is URL-encoded, which keeps characters such as & or + from splitting the query.
     */
    static void logsIn(User u, String password) throws Exception {
        master("GET", "login?username=" + u.getUsername() + "&password=" + URLEncoder.encode(password, "UTF-8"), null);
    }

    @Test
    public void passwordChangedFromTheProfileLink() throws Exception {
        User u = userWithOwnPassword(true);
        MainActivity main = openProfile(u, "w" + System.nanoTime() + "@example.com");
        main.findViewById(R.id.profile_change_pw).performClick();
        waitFor("change password", () -> shown(main) instanceof ChangePasswordFragment, 10000);

        enter(main, "secret1", "newpass9", "newpass9");
        waitFor("back on the profile", () -> shown(main) instanceof ProfileFragment, 10000);
        logsIn(u, "newpass9");
    }

    static MainActivity openChangePassword() throws Exception {
        // Clears the cached profile user and marks the help screen as seen before the launch, so
        // that the start_change_pw intent leads to the password screen.
        AQContext.getProfile().resetMyUser();
        Prefs.setHelpScreenAlreadyShown(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("start_change_pw")).setup().visible().get();
        waitFor("change password", () -> shown(main) instanceof ChangePasswordFragment, 10000);
        return main;
    }

    @Test
    public void wrongOldEmptyShortOrUnequalNewPasswordsShowTheirMessages() throws Exception {
        User u = userWithOwnPassword(true);
        MainActivity main = openChangePassword();

        enter(main, "wrong-old", "newpass9", "newpass9");
        String wrongOld = main.getString(R.string.C10_2_change_pw_old_password_not_correct);
        waitFor(wrongOld, () -> wrongOld.equals(toast()), 10000);

        enter(main, "secret1", "", "");
        String needed = main.getString(R.string.A5_0_com_reg_toast_pw_needed);
        waitFor(needed, () -> needed.equals(toast()), 10000);

        enter(main, "secret1", "abc", "abc"); // below the minimum length: not saved
        // No toast is awaited for the short password, so the test lets three seconds pass (within
        // a five-second limit) and then checks that secret1 still logs in.
        long typed = System.currentTimeMillis();
        waitFor("the old password checked", () -> System.currentTimeMillis() > typed + 3000, 5000);
        logsIn(u, "secret1");

        enter(main, "secret1", "newpass9", "newpass99");
        String notEqual = main.getString(R.string.A5_0_com_reg_toast_pw_not_equal);
        waitFor(notEqual, () -> notEqual.equals(toast()), 10000);

        // After four rejected attempts the screen is still open, and the original password is
        // unchanged.
        assertEquals(ChangePasswordFragment.class, shown(main).getClass());
        logsIn(u, "secret1");
    }

    @Test
    public void failedSaveKeepsTheOldPasswordAndSaysSo() throws Exception {
        User u = userWithOwnPassword(false); // no profile row: the profile can't be saved
        MainActivity main = openChangePassword();
        enter(main, "secret1", "newpass9", "newpass9");
        String failed = main.getString(R.string.C10_0_toast_save_profile_error);
        waitFor(failed, () -> failed.equals(toast()), 10000);
        assertEquals(ChangePasswordFragment.class, shown(main).getClass());
        logsIn(u, "secret1");
    }
}
