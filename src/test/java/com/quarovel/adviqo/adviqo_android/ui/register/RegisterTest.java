/*
 * Robolectric tests of the registration flow against a running Parse backend. They cover the
 * welcome screen, phone step, SMS code step, account retrieval, password reset, the "later"
 * temporary account and the profile form. Each test starts an activity through start, which stores
 * it in act. The view, click, type and current helpers all read that field, so they work only
 * after start. Server rows are created and checked with the inherited master and find helpers, and
 * the SMS code the app requested is read back from the SMSCode class by phone number. Waits poll
 * with 10 or 20 second timeouts.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.credits.CompleteRegister;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

public class RegisterTest extends AppTestBase {
    /**
     * The activity under test, set by start and read by every view helper.
     */
    private Activity act;

    @Before
    public void freshProfile() {
        AQContext.getProfile().resetMyUser(); // a new process has no cached profile
    }

    private static String localNumber() {
        // For a non-negative remainder the suffix stays between 1000000 and 9999998, always seven
        // digits. For example, remainder 1234567 gives "01712234567". Time-based numbers keep
        // tests from colliding with users created earlier.
        return "0171" + (1000000 + (System.nanoTime() % 8999999));
    }

    /** A user that registered and verified its number earlier; password pw1234. */
    private static String existingUser(String phone, String email) throws Exception {
        // The phone number serves as both username and phoneNumber, and the call returns the new
        // row's objectId.
        return master("POST", "users", new JSONObject().put("username", phone).put("password", "pw1234")
                .put("email", email).put("phoneNumber", phone).put("phoneVerified", true)
                .put("tempAccount", false)).getString("objectId");
    }

    private void start(Class<? extends Activity> cls, Intent i) {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so clicks and lookups work.
        act = Robolectric.buildActivity(cls, i).setup().visible().get();
    }

    private void startFromSplash() throws Exception {
        // An intent with action start_main leads to the welcome screen, which is awaited before
        // any click.
        start(RegisterActivity.class, new Intent("start_main", null, RuntimeEnvironment.getApplication(), RegisterActivity.class));
        waitForScreen(WelcomeScreenFragment.class);
    }

    private Fragment current(int container) {
        return act.getFragmentManager().findFragmentById(container);
    }

    private void waitForScreen(Class<?> cls) throws Exception {
        // Polls for up to 20 s until the fragment in the register_fragment container is of the
        // given class.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(current(R.id.register_fragment)), 20000);
    }

    private <V extends View> V view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // button that does nothing.
        assertTrue(view(id).performClick());
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static void waitForToast(int res) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor("toast " + text, () -> toasted(text), 20000);
    }

    private static void selectGermany(Spinner spinner) throws Exception {
        // The country list fills in later; a count above 1 means it has arrived.
        waitFor("countries", () -> spinner.getCount() > 1, 10000);
        // The loop does not stop at the first match, so if several entries report DE the last one
        // is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("DE".equals(((PhoneCountry) spinner.getItemAtPosition(i)).getCountryISO())) spinner.setSelection(i);
        }
    }

    private static String smsCode(String phone) throws Exception {
        // A one-element array lets the lambda hand out its result, since captured locals must be
        // effectively final.
        JSONArray[] r = new JSONArray[1];
        // Polls the SMSCode class for rows with this phone until one exists, then returns the
        // first row's code.
        waitFor("SMS code", () -> (r[0] = find("SMSCode", new JSONObject().put("phoneNumber", phone))).length() > 0, 20000);
        return r[0].getJSONObject(0).getString("code");
    }

    private static Intent waitForMainActivity() throws Exception {
        // peek checks for a started activity without consuming it. getNextStartedActivity then
        // consumes it, so later checks see only newer starts.
        waitFor("MainActivity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void openPhoneStep() throws Exception {
        startFromSplash();
        click(R.id.welcome_ok_btn);
        waitForScreen(Register1FragmentNEW.class);
        selectGermany(view(R.id.register1_spinnner_phone));
    }

    /** Types a new number on the phone step and returns it as the app saves it. */
    private String enterNewNumber() throws Exception {
        String local = localNumber();
        type(R.id.register1_et_phone, local);
        click(R.id.register_btn_ok);
        waitForScreen(Register2Fragment.class);
        // The leading 0 is dropped and 0049 prefixed, so 01712234567 becomes 00491712234567.
        return "0049" + local.substring(1);
    }

    @Test
    public void newUserRegistersWithPhoneAndSmsCode() throws Exception {
        openPhoneStep();
        String phone = enterNewNumber();
        type(R.id.register2_et_code, smsCode(phone));
        click(R.id.register2_btn_ok);
        // The complete_your_profile action marks a fresh registration heading for the profile
        // form.
        assertEquals("complete_your_profile", waitForMainActivity().getAction());
        ParseUser me = ParseUser.getCurrentUser();
        assertEquals(phone, me.getUsername());
        assertTrue(me.getBoolean("phoneVerified"));
        // Exactly one AQUser row must point at the new _User.
        assertEquals(1, find("AQUser", new JSONObject().put("user", ptr("_User", me.getObjectId()))).length());
        assertEquals(1, find("CreditTransaction", new JSONObject().put("userId", me.getObjectId()) // the welcome gift
                .put("type", "REGISTER_TRANSACTION")).length());
    }

    @Test
    public void phoneStepRefusesMissingShortAndTakenNumbers() throws Exception {
        String taken = localNumber();
        // The taken number is stored in the same 0049 form that the phone step produces, so typing
        // it hits the taken check.
        existingUser("0049" + taken.substring(1), null);
        openPhoneStep();

        // Clicking with the field still empty must give the phone-required toast.
        click(R.id.register_btn_ok);
        waitForToast(R.string.A2_0_toast_reg1_phone_required);
        type(R.id.register1_et_phone, taken);
        click(R.id.register_btn_ok);
        waitForToast(R.string.A2_0_toast_reg1_username_already_taken);
        // Clears recorded toasts. The phone-required toast was already shown once and would
        // otherwise satisfy the next wait at once.
        ShadowToast.reset();
        type(R.id.register1_et_phone, "17"); // 004917: too short
        click(R.id.register_btn_ok);
        waitForToast(R.string.A2_0_toast_reg1_phone_required);
        // After all three refusals the app is still on the phone step and nobody is signed in.
        assertTrue(current(R.id.register_fragment) instanceof Register1FragmentNEW);
        assertEquals(null, ParseUser.getCurrentUser());
    }

    @Test
    public void smsStepGivesUpAfterThreeFailedCodes() throws Exception {
        openPhoneStep();
        String code = smsCode(enterNewNumber());
        // Five digits is refused as too short.
        type(R.id.register2_et_code, "12345");
        click(R.id.register2_btn_ok);
        waitForToast(R.string.A3_0_toast_pin_to_short);
        // Picks a six-digit code that surely differs from the real one.
        type(R.id.register2_et_code, code.equals("000000") ? "111111" : "000000");
        click(R.id.register2_btn_ok);
        waitForToast(R.string.A3_0_toast_reg2_sms_code_not_correct);
        // Submitting the same wrong code again is the third failed try, counting the short one,
        // and it sends the user back to the phone step.
        click(R.id.register2_btn_ok);
        waitForScreen(Register1FragmentNEW.class);
        waitForToast(R.string.A3_0_toast_reg2_max_tries_verification);
    }

    @Test
    public void failedSmsRequestShowsDialog() throws Exception {
        String id = signedInUser(true, 0).getObjectId();
        // a real account without a number to verify: the SMS request fails
        master("PUT", "users/" + id, new JSONObject().put("phoneVerified", false)
                .put("phoneNumber", new JSONObject().put("__op", "Delete")));
        Prefs.setHelpScreenAlreadyShown(true);
        Bundle extras = new Bundle(); // as the "verify your account" dialog starts it
        extras.putBoolean("new_account", true);
        start(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("started_from_main", true).putExtra("extras_for_intent", extras));
        // Polls for up to 20 s for an SMSDialog registered under the tag the app gives it.
        waitFor("SMS dialog", () -> act.getFragmentManager().findFragmentByTag("") instanceof SMSDialog, 20000);
        SMSDialog dialog = (SMSDialog) act.getFragmentManager().findFragmentByTag("");
        assertTrue(dialog.getView().findViewById(R.id.dialog_sms_fail_try_again).performClick());
        waitForScreen(Register1FragmentNEW.class);
        // When the phone step is reached from main, the later button is hidden.
        assertEquals(View.GONE, view(R.id.register_btn_later).getVisibility());
    }

    @Test
    public void laterMakesTemporaryAccount() throws Exception {
        startFromSplash();
        click(R.id.welcome_later_btn);
        assertEquals("start_main", waitForMainActivity().getAction());
        // Reads the user row from the server to check that the tempAccount flag was set.
        assertTrue(master("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null).getBoolean("tempAccount"));
    }

    @Test
    public void laterWithADeletedAccountMakesANewOne() throws Exception {
        // The user is deleted on the server while the app still holds it as current user. "Later"
        // must then create a new temporary account.
        String gone = signedInUser(false, 0).getObjectId();
        master("DELETE", "users/" + gone, null);
        startFromSplash();
        click(R.id.welcome_later_btn);
        assertEquals("start_main", waitForMainActivity().getAction());
        assertTrue(master("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null).getBoolean("tempAccount"));
    }

    @Test
    public void retrieveAccountLogsInAndVerifiesNewNumber() throws Exception {
        String old = localNumber();
        // The id is kept to check that the same account stays signed in after the number changes.
        String id = existingUser("0049" + old.substring(1), null);
        startFromSplash();
        click(R.id.welcome_retrieve);
        waitForScreen(RegisterRetrieveAccount.class);
        selectGermany(view(R.id.retreive_spinnner_phone_old));

        click(R.id.retreive_btn_ok);
        // Submitting with fields empty must give the not-all-filled toast.
        waitForToast(R.string.A6_0_toast_retrieve_acc_not_all_fields_filled);
        type(R.id.retreive_et_phone_old, old);
        type(R.id.retreive_pw1, "wrong1");
        click(R.id.retreive_btn_ok);
        waitForToast(R.string.A6_0_toast_login_failed);

        type(R.id.retreive_pw1, "pw1234");
        // The switcher reveals the fields for a new number, with their own country spinner.
        click(R.id.retreive_old_phone_switcher);
        selectGermany(view(R.id.retreive_spinnner_phone_new));
        String fresh = localNumber();
        String phone = "0049" + fresh.substring(1);
        type(R.id.retreive_et_phone_new, fresh);
        click(R.id.retreive_btn_ok);
        waitForScreen(Register2Fragment.class);
        type(R.id.register2_et_code, smsCode(phone));
        click(R.id.register2_btn_ok);
        waitForMainActivity();
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        // The account's username becomes the new number in 0049 form.
        assertEquals(phone, master("GET", "users/" + id, null).getString("username"));
    }

    @Test
    public void forgotPasswordRequestsResetMail() throws Exception {
        // nanoTime makes the address unique per run.
        String mail = "reg" + System.nanoTime() + "@example.com";
        existingUser("0049" + localNumber().substring(1), mail);
        startFromSplash();
        click(R.id.welcome_retrieve);
        waitForScreen(RegisterRetrieveAccount.class);
        click(R.id.retreive_btn_forgot_pw);
        waitForScreen(ForgotPasswordFragment.class);

        // An address with no dot after the @ is refused as malformed.
        type(R.id.forgot_pw_email_et, "reg@example");
        click(R.id.forgot_pw_btn_ok);
        waitForToast(R.string.A7_0_toast_forgot_pw_mail_not_correct);
        type(R.id.forgot_pw_email_et, "nobody" + System.nanoTime() + "@example.com");
        click(R.id.forgot_pw_btn_ok);
        waitForToast(R.string.A7_0_toast_forgot_pw_mail_not_found);
        // An upper-cased form of the stored address must still find the user.
        type(R.id.forgot_pw_email_et, mail.toUpperCase());
        click(R.id.forgot_pw_btn_ok);
        waitFor("password dialog", () -> act.getFragmentManager().findFragmentByTag("") instanceof PasswordSendDialog, 20000);
        // the stand-in logs the reset mail it would send
        String log = System.getenv().getOrDefault("STATE", System.getenv().getOrDefault("TMPDIR", "/tmp") + "/adviqo-backend")
                + "/parse-server.log"; // where backend.sh keeps it
        // Polls the log until a mail line for this exact address appears.
        waitFor("reset mail", () -> new String(Files.readAllBytes(Paths.get(log))).contains("MAIL to " + mail), 10000);
    }

    @Test
    public void profileStepSavesAndLeadsToCompleteRegister() throws Exception {
        String id = signedInUser(false, 0).getObjectId();
        master("POST", "classes/AQUser", new JSONObject().put("user", ptr("_User", id)).put("name", "")); // as Register2 leaves it
        start(MainActivity.class, new Intent("complete_your_profile", null, RuntimeEnvironment.getApplication(), MainActivity.class));
        // The form counts as loaded once the fragment is shown and the female box is checked.
        waitFor("profile form", () -> current(R.id.frag_place1) instanceof ProfileRegisterFragment
                && ((Checkable) view(R.id.profile_gender_female_cb)).isChecked(), 20000);
        assertEquals(View.VISIBLE, view(R.id.profile_reg_later_btn).getVisibility());

        click(R.id.profile_reg_ok_btn);
        // An empty submit must bring both the general toast and the birthday toast.
        waitForToast(R.string.A4_0_profile_not_complete_error_msg);
        waitForToast(R.string.C10_0_profile_not_complete_birthday_msg);
        type(R.id.profile_reg_name_et, "Anna");
        // A June 15 birthday in the current year minus 17 always makes the user 16 or 17, so the
        // age check refuses it.
        pickDate(act, Calendar.getInstance().get(Calendar.YEAR) - 17, Calendar.JUNE, 15);
        click(R.id.profile_reg_ok_btn);
        waitForToast(R.string.older_than_18_toast);
        assertTrue(current(R.id.frag_place1) instanceof ProfileRegisterFragment);

        pickDate(act, 1990, Calendar.JUNE, 15);
        click(R.id.profile_gender_male_cb);
        click(R.id.profile_reg_ok_btn);
        // A valid date together with the male choice must lead on to CompleteRegister.
        waitFor("complete register", () -> current(R.id.frag_place1) instanceof CompleteRegister, 20000);
        assertEquals(View.VISIBLE, view(R.id.com_reg_later_btn).getVisibility());
        JSONObject[] aq = new JSONObject[1];
        waitFor("profile saved", () -> (aq[0] = find("AQUser", new JSONObject().put("user", ptr("_User", id)))
                .getJSONObject(0)).optInt("gender") == 2, 10000);
        assertEquals("Anna", aq[0].getString("name"));
        // The birthday is stored as a Parse date object whose iso string begins with the picked
        // day.
        assertTrue(aq[0].getJSONObject("birthday").getString("iso").startsWith("1990-06-15"));
    }
}
