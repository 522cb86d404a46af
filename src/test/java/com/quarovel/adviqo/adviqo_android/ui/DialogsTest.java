/*
 * Drives MainActivity under Robolectric to check the app's dialogs and where each of their buttons
 * leads. It covers the quit prompt on back, a dialog that comes back after the activity is
 * recreated, the account prompts for guest and unverified users, the free-try offers before a
 * first call and a first chat, and the credit and reader-offline dialogs. The helpers dialog and
 * click follow one pattern: let the main looper run, take the latest dialog from ShadowDialog, act
 * on a view inside it, then wait before the next step. Each test signs a user in through
 * AppTestBase before it launches anything. changeUser edits the backend user and drops the cached
 * profile, so later screens read the new fields.
 */
package com.quarovel.adviqo.adviqo_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogsTest extends AppTestBase {

    /**
     * Returns the dialog shown last and fails the test when there is none. The idle first lets
     * pending UI work run. The isShowing check makes a closed dialog fail just as an absent one
     * does.
     */
    static Dialog dialog() {
        idleFor(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", d != null && d.isShowing());
        return d;
    }

    /**
     * Taps the view with the given id inside the current dialog and returns that same dialog, so
     * callers can assert whether the tap closed it. The real-time sleep is longer than the delay
     * the inline comment names, so a follow-up dialog is already up when the next dialog() call
     * looks for it.
     */
    static Dialog click(int button) throws Exception {
        Dialog d = dialog();
        d.findViewById(button).performClick();
        idleFor(100);
        Thread.sleep(400); // MainActivity lets a dialog follow another after 333 ms
        return d;
    }

    /**
     * Waits up to 10000 for the fragment shown in main to be an instance of cls, and labels the
     * wait with the class's simple name.
     */
    static void show(MainActivity main, Class<? extends Fragment> cls) throws Exception {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(shown(main)), 10000);
    }

    /**
     * Writes the fields onto the signed-in Parse user through the test base, then resets the
     * profile's cached user so the app reads the new values rather than the old cache.
     */
    static void changeUser(JSONObject fields) throws Exception {
        updateUser(ParseUser.getCurrentUser(), fields);
        AQContext.getProfile().resetMyUser();
    }

    @Test
    public void reallyQuitOnBackAtHome() throws Exception {
        signedInUser(true, 0);
        MainActivity main = launchApp(true);
        // A back key at home does not leave at once; it raises a confirmation whose header carries
        // the app name from resources.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Really quit " + main.getString(R.string.app_name) + "?",
                ((TextView) dialog().findViewById(R.id.dialog_s2_header)).getText().toString());
        // Stay closes the prompt and keeps the activity alive, so the second back press is there
        // to test the leave button, which finishes the activity.
        assertFalse(click(R.id.dialog_stay_btn).isShowing());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(R.id.dialog_get_out_btn);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDialogComesBackAsItselfWhenTheScreenTurns() throws Exception {
        signedInUser(true, 0);
        Prefs.setHelpScreenAlreadyShown(true);
        // An ActivityController is built here instead of calling launchApp, because the recreate()
        // call below needs the controller.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ctl.get().executeCommand(MainActivity.COMMAND_SHOW_DIALOG_GET_MORE_CHATS, null);
        dialog();
        // recreate() destroys and rebuilds the activity, as a configuration change does; the
        // dialog found afterwards is identified as the same kind by its credits button.
        ctl.recreate();
        assertNotNull("still the get-more-chats dialog", dialog().findViewById(R.id.dialog_credits_btn));
    }

    @Test
    public void guestAndUnverifiedAccountsAreSentToRegistration() throws Exception {
        signedInUser(true, 0);
        // With tempAccount true the user counts as a guest, so opening the profile first asks them
        // to create an account.
        changeUser(new JSONObject().put("tempAccount", true));
        MainActivity main = launchApp(true);
        main.showFragment(ProfileFragment.class, null);
        // Cancel only closes the prompt, so the profile is requested a second time to reach the OK
        // path.
        assertFalse(click(R.id.dialog_create_acc_cancel).isShowing());
        main.showFragment(ProfileFragment.class, null);
        click(R.id.dialog_create_acc_ok);
        // OK starts RegisterActivity with started_from_main set and finishes main.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("started_from_main", false));
        assertTrue(main.isFinishing());

        // Second case: a full account whose phone is not verified gets the verify prompt, and its
        // OK passes new_account inside the extras_for_intent bundle.
        changeUser(new JSONObject().put("tempAccount", false).put("phoneVerified", false));
        MainActivity second = launchApp(true);
        second.showFragment(ProfileFragment.class, null);
        click(R.id.dialog_verify_acc_ok);
        register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(register.getBundleExtra("extras_for_intent").getBoolean("new_account"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void firstCallAndFirstChatOfferTheFreeTry() throws Exception {
        signedInUser(true, 0);
        Prefs.setCallEnabled(true);
        MainActivity main = launchApp(true);
        main.showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(null)); // a random call
        // Ticking the box clears the first-call popup preference at once but leaves the dialog
        // open, which lets the next click still find it and test the exit button.
        click(R.id.dialog_s1_dnsa_checkbox); // don't show again
        assertFalse(Prefs.isShowFirstCallPopup());
        // Exit closes the offer and also abandons the call search, so the search fragment is no
        // longer on screen.
        assertFalse(click(R.id.dialog_exit).isShowing());
        assertFalse(shown(main) instanceof CallSearchingFrag);

        // A first chat gets its own free-try dialog, and its OK lets the chat screen through.
        main.showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments("", "", 0));
        click(R.id.dialog_use_chat_ok);
        show(main, ChatMessageFragment.class);
    }

    @Test
    public void creditAndOfflineDialogsLeadOn() throws Exception {
        signedInUser(true, 20);
        Prefs.setCallEnabled(true);
        Prefs.setShowTryForFree(false);
        MainActivity main = launchApp(true);
        // The cached profile must report the 20 credits the user was given before any dialog is
        // raised, so that the dialogs read the right balance.
        waitFor("credits", () -> AQContext.getProfile().getCredits_cached() == 20, 10000);

        // Because the shop leaves right away, the test records every fragment class attached to
        // main's manager rather than checking what is on screen.
        List<Class<?>> opened = new ArrayList<>(); // the shop closes at once without Play billing
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                opened.add(f.getClass());
            }
        }, false);
        main.executeCommand(MainActivity.COMMAND_SHOW_DIALOG_GET_MORE_CHATS, null);
        // Exit on the get-more-chats dialog closes it without the shop ever being attached; the
        // credits button then opens it.
        assertFalse(click(R.id.dialog_exit).isShowing());
        assertFalse(opened.contains(BalanceFragment.class));
        main.executeCommand(MainActivity.COMMAND_SHOW_DIALOG_GET_MORE_CHATS, null);
        click(R.id.dialog_credits_btn);
        waitFor("shop", () -> opened.contains(BalanceFragment.class), 10000);

        // A fresh backend user with a unique name serves as a reader who is not online, so a chat
        // with it raises the offline dialog titled with the name passed in.
        String readerUser = master("POST", "users", new JSONObject().put("username", "off" + System.nanoTime()).put("password", "x")).getString("objectId");
        main.showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments(readerUser, "Luna", 0));
        assertEquals("Luna is offline", ((TextView) dialog().findViewById(R.id.dialog_s2_header)).getText().toString());
        click(R.id.dialog_get_out_btn); // another reader
        show(main, ChooseReaderFragment.class);
        main.showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments(readerUser, "Luna", 0));
        click(R.id.dialog_stay_btn); // continue
        show(main, ChatMessageFragment.class);
        // Continuing keeps the chat fragment pointed at the offline reader's id as partner.
        assertEquals(readerUser, shown(main).getArguments().getString(ChatMessageFragment.ARG_PARTNER_ID));

        // last: the shop, closing at once without Play billing, goes back to the call search and its dialog
        main.showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(null)); // 20 credits: less than a call wants
        // With 20 credits the call-search dialog shows the call button row and a text filled with
        // integer quotients: 20 / 18 = 1 and 20 / 15 = 1.
        Dialog calls = dialog();
        assertEquals(View.VISIBLE, calls.findViewById(R.id.dialog_get_what_you_need_calls_call_btn_layout).getVisibility());
        assertEquals(String.format(main.getString(R.string.D4_0_dialog_get_what_you_need_calls_wcd_wcr_wc), 20 / 18, 20 / 15),
                ((TextView) calls.findViewById(R.id.dialog_s2_text)).getText().toString());
        // Cleared so the wait below counts only an attachment caused by this tap.
        opened.clear();
        click(R.id.dialog_credits_btn);
        waitFor("shop", () -> opened.contains(BalanceFragment.class), 10000);
    }
}
