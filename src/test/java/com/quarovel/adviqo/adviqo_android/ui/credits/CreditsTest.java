/*
 * Exercises the balance shop, buying credits through the Play billing service bound to
 * PlayBillingStandIn, the credit history, and the CompleteRegister form, against a live backend
 * under Robolectric. bindPlay has to run before the shop opens; the test without it shows billing
 * setup failing and the shop closing with an error toast. Navigation goes side menu, account grid,
 * balance tile, then waits until BalanceFragment shows its five package rows.
 * buyBronzeToCompleteRegister and fillCompleteRegister chain together to reach and submit the
 * form. Tests seed the server with master requests and read objects back with master to check what
 * the app saved.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.AQDialog;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountTest;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Balance, buying through Play's billing service (the stand-in), credit history and CompleteRegister. */
public class CreditsTest extends AppTestBase {

    @Before
    public void setUp() {
        // Runs before each test. The package texts expected in
        // balanceShowsCreditsAndTheFivePackages include call minutes with this setting on.
        Prefs.setCallEnabled(true);
    }

    /** Plays the Play app: its billing service becomes bindable. */
    static void bindPlay() {
        // Makes a bind to the billing intent on package com.android.vending resolve to
        // PlayBillingStandIn. The test that skips this call shows billing setup failing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    static String text(View v) {
        // The cast throws ClassCastException if v is not a TextView, and getText throws
        // NullPointerException if v is null.
        return ((TextView) v).getText().toString();
    }

    /** Side menu → account → balance tile, as the user goes. */
    static void tapBalanceTile(MainActivity main) throws Exception {
        RecyclerView grid = AccountTest.openAccount(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Tile labels may contain non-breaking spaces, so they are stripped before comparing
            // with the balance string. Every matching tile is clicked, not only the first.
            if (text(grid.getChildAt(i).findViewById(R.id.btn_acc_elem_image)).replace("\u00A0", "")
                    .equals(main.getString(R.string.C2_0_account_balance))) grid.getChildAt(i).performClick();
        }
    }

    static void openShop(MainActivity main) throws Exception {
        tapBalanceTile(main);
        waitShop(main);
    }

    static void waitShop(MainActivity main) throws Exception {
        // The shop counts as built only when BalanceFragment is shown and balance_pay_elements has
        // exactly five children, one per package.
        waitFor("shop built", () -> shown(main) instanceof BalanceFragment && main.findViewById(R.id.balance_pay_elements) != null
                && ((ViewGroup) main.findViewById(R.id.balance_pay_elements)).getChildCount() == 5, 15000);
    }

    /** Package row i (message, bronze, silver, gold, platinum). */
    static View pack(MainActivity main, int i, int id) {
        // i is the child index in balance_pay_elements (0 is the message package, 4 is platinum),
        // and id is a view inside that row.
        return ((ViewGroup) main.findViewById(R.id.balance_pay_elements)).getChildAt(i).findViewById(id);
    }

    @Test
    public void balanceShowsCreditsAndTheFivePackages() throws Exception {
        bindPlay();
        signedInUser(true, 120);
        MainActivity main = launchApp(true);
        openShop(main);

        assertEquals("120 credits", text(main.findViewById(R.id.balance_coins_status)));
        // The expected counts match 20 credits per message and 15 per call minute, rounded down.
        // So 120 gives 6 and 8, and the bronze row's 50 gives 2 (from 2.5) and 3 (from 3.3).
        assertEquals("That is 6 messages or 8 call minutes.", text(main.findViewById(R.id.balance_coins_status_subtext)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.balance_btn_credit_history).getVisibility());
        String[][] rows = {{"€1.99", "1 message", ""}, {"€4.99", "2 messages or 3 call minutes", "50 credits"},
                {"€9.99", "5 messages or 7 call minutes", "110 credits"}, {"€39.99", "25 messages or 33 call minutes", "500 credits"},
                {"€129.99", "90 messages or 120 call minutes", "1800 credits"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("Buy for " + rows[i][0], text(pack(main, i, R.id.balance_button_text)));
            assertEquals(rows[i][1], text(pack(main, i, R.id.balance_big_text)));
            // Row 0, the single message, has no credits amount, so its empty third column is not
            // checked.
            if (i > 0) assertEquals(rows[i][2], text(pack(main, i, R.id.balance_small_text)));
        }
    }

    @Test
    public void cancelledPurchaseChangesNothingAndApprovedOneIsCredited() throws Exception {
        bindPlay();
        User me = signedInUser(true, 10);
        // The lowercase email and ownPasswordSet complete the payment data, so the buy button goes
        // straight to Play; compare buyBronzeToCompleteRegister, where they are missing.
        updateUser(me, new JSONObject().put("email", me.getObjectId().toLowerCase() + "@example.org").put("ownPasswordSet", true));
        MainActivity main = launchApp(true);
        openShop(main);

        // Bronze (row 1) is bought first and cancelled; silver (row 2) is bought second and
        // approved.
        for (String sku : new String[]{"bronze", "silver"}) {
            pack(main, sku.equals("bronze") ? 1 : 2, R.id.balance_button).performClick();
            ShadowActivity.IntentSenderRequest req = shadowOf(main).getLastIntentSenderRequest();
            // Both purchases start with request code 10001, which is also the code returned to
            // onActivityResult below.
            assertEquals(10001, req.requestCode);
            Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(sku, buy.getStringExtra("sku"));
            if (sku.equals("silver")) {
                // The payload carries the silver package's 110 credits as a JSON quantity.
                assertEquals("{\"quantity\":\"110\"}", buy.getStringExtra("developerPayload"));
                // Bronze gets no approveNextPurchase, and its answer leaves the shop unchanged
                // with no toast, which is how the cancel shows up.
                PlayBillingStandIn.approveNextPurchase();
            }
            Instrumentation.ActivityResult r = PlayBillingStandIn.answer(buy);
            // Passes the billing answer back as MainActivity's activity result, as it would arrive
            // on returning from Play's purchase screen.
            shadowOf(main).callOnActivityResult(req.requestCode, r.getResultCode(), r.getResultData());
            idleFor(1000);
            if (sku.equals("bronze")) { // cancelled in Play: nothing changes, the shop stays
                assertTrue(shown(main) instanceof BalanceFragment);
                assertNull(toast());
            }
        }
        // paid: consumed, receipt sent, 110 coins credited by the server, back to the account grid
        waitFor("credited", () -> AQContext.getProfile().getCredits_cached() == 120 && shown(main) instanceof AccountFragment, 15000);
        assertEquals(main.getString(R.string.C9_0_balance_successfully_bought), toast());
        openShop(main);
        assertEquals("120 credits", text(main.findViewById(R.id.balance_coins_status)));
    }

    @Test
    public void withoutPlayTheShopClosesAndAnAnonymousUserIsAskedToCreateAnAccount() throws Exception {
        User me = signedInUser(true, 0);
        // tempAccount marks the user as anonymous, which makes the gold purchase below ask for an
        // account first.
        updateUser(me, new JSONObject().put("tempAccount", true));
        MainActivity main = launchApp(true);

        tapBalanceTile(main); // no Play app: billing setup fails
        waitFor("shop closed", () -> shown(main) instanceof AccountFragment && toast() != null, 10000);
        assertEquals(main.getString(R.string.C9_0_balance_error_init_failed), toast());

        bindPlay();
        openShop(main);
        // For the temporary account, the balance line is INVISIBLE, so it still keeps its space,
        // and the history button is GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.balance_coins_status).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.balance_btn_credit_history).getVisibility());
        pack(main, 3, R.id.balance_button).performClick();
        AQDialog[] dialog = new AQDialog[1];
        waitFor("create-account dialog", () -> {
            // Scans every fragment, because the dialog does not sit in frag_place1. If several
            // AQDialogs exist, the last one found wins.
            for (Fragment f : main.getFragmentManager().getFragments()) if (f instanceof AQDialog) dialog[0] = (AQDialog) f;
            return dialog[0] != null && dialog[0].getView() != null;
        }, 5000);
        assertTrue(dialog[0].getView().findViewById(R.id.dialog_create_acc_ok) != null);
        // The dialog's arguments carry the chosen gold sku under ARG_START_DIRECTLY_BUY_SKU.
        assertEquals("gold", dialog[0].getArguments().getString(BalanceFragment.ARG_START_DIRECTLY_BUY_SKU));
        // No purchase request reached Play.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void creditHistoryShowsSignedCreditsCategoryAndReader() throws Exception {
        String me = signedInUser(true, 0).getObjectId();
        String reader = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime()).put("password", "x"))
                .getString("objectId");
        master("POST", "classes/Reader", new JSONObject().put("nickName", "Madame Lune").put("user", ptr("_User", reader)));
        // The columns are type, currencyUnits, receiver, and the expected row text, which is null
        // where the row should be hidden. Chat and call amounts are shown negative; register and
        // buy amounts are shown positive. A receiver of "" on chat shows the random-reader text.
        Object[][] rows = {{"REGISTER_TRANSACTION", 50, "", "50 Welcome gift From Adviqo"},
                {"CHAT_TRANSACTION", 20, reader, "-20 Message Paid to Madame Lune"}, {"CALL_TRANSACTION", 0, reader, null},
                {"BUYING_TRANSACTION", 500, me, "500 Bought credits (Gold) From Adviqo"},
                {"CHAT_TRANSACTION", 25, "", "-25 Message Chat with a random reader"}};
        List<String> expected = new ArrayList<>();
        for (Object[] r : rows) {
            String at = master("POST", "classes/CreditTransaction", new JSONObject().put("userId", me).put("type", r[0])
                    .put("currencyUnits", r[1]).put("sender", me).put("receiver", r[2])).getString("createdAt");
            // add(0, …) prepends, so expected ends up newest first. The date suffix is formatted
            // from the server's createdAt with the DateUtil style the screen uses.
            if (r[3] != null) expected.add(0, r[3] + " " + DateUtil.getCreditHistoryDateStyle(Date.from(Instant.parse(at))));
        }
        bindPlay();
        MainActivity main = launchApp(true);
        openShop(main);
        main.findViewById(R.id.balance_btn_credit_history).performClick();
        waitFor("history", () -> shown(main) instanceof CreditHistoryFragment
                && ((ListView) main.findViewById(R.id.credit_history_listView)).getAdapter() != null, 15000);

        ListView list = (ListView) main.findViewById(R.id.credit_history_listView);
        List<String> shownRows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row straight from the adapter rather than from the ListView's children,
            // so rows off screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            shownRows.add(text(row.findViewById(R.id.credit_history_elem_credits_tv)) + " " + text(row.findViewById(R.id.credit_history_elem_category))
                    + " " + text(row.findViewById(R.id.credit_history_elem_from_to_tv)) + " " + text(row.findViewById(R.id.credit_history_elem_date)));
        }
        assertEquals(expected, shownRows); // newest first, zero-credit row hidden
        // 505 = 50 − 20 + 0 + 500 − 25: the total sums all five transactions, including the zero
        // row the list hides.
        assertEquals("505", text(main.findViewById(R.id.credit_history_total_credits)));
    }

    @Test
    public void creditHistoryComingUpOfflineShowsItsContentNotTheSpinner() throws Exception {
        signedInUser(true, 0);
        bindPlay();
        MainActivity main = launchApp(true);
        openShop(main);
        main.findViewById(R.id.balance_btn_credit_history).performClick();
        online(false); // gone before the screen is built
        waitFor("history", () -> shown(main) instanceof CreditHistoryFragment && shown(main).getView() != null, 10000);
        // The spinner is hidden and the content shown even though the network dropped before the
        // screen was built.
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.credit_history_complete).getVisibility());
    }

    /** Taps "buy bronze" in the shop of a user whose payment data is incomplete: CompleteRegister comes first. */
    static MainActivity buyBronzeToCompleteRegister() throws Exception {
        // Play is bound, so when the form appears it is because payment data is incomplete, not
        // because billing failed.
        bindPlay();
        MainActivity main = launchApp(true);
        openShop(main);
        pack(main, 1, R.id.balance_button).performClick();
        waitFor("complete register", () -> shown(main) instanceof CompleteRegister && main.findViewById(R.id.com_reg_ok_btn) != null, 5000);
        // Play has received no purchase request while the form is up.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        return main;
    }

    static void fillCompleteRegister(MainActivity main, String mail, String pw1, String pw2) {
        ((EditText) main.findViewById(R.id.com_reg_email_et)).setText(mail);
        ((EditText) main.findViewById(R.id.com_reg_pw1)).setText(pw1);
        ((EditText) main.findViewById(R.id.com_reg_pw2)).setText(pw2);
        // Fills the email and both password fields and then taps OK without waiting, so callers
        // wait for a toast or a screen themselves.
        main.findViewById(R.id.com_reg_ok_btn).performClick();
    }

    @Test
    public void buyingWithoutEmailAsksForItAndCompleteRegisterSavesIt() throws Exception {
        User me = signedInUser(true, 0);
        // The password is already set, but the email is missing, which is enough to route the buy
        // to CompleteRegister.
        updateUser(me, new JSONObject().put("ownPasswordSet", true));
        MainActivity main = buyBronzeToCompleteRegister();

        String mail = "Buyer." + me.getObjectId() + "@Example.org";
        // The two passwords differ only by a leading and a trailing space. The save succeeding,
        // and the later login with newpass1, show they are trimmed before being compared and
        // saved.
        fillCompleteRegister(main, mail, " newpass1", "newpass1 ");
        waitFor("saved, back to the shop", () -> shown(main) instanceof BalanceFragment, 15000);
        assertEquals(main.getString(R.string.C10_0_toast_profile_saved), toast());
        JSONObject user = master("GET", "users/" + me.getObjectId(), null);
        // The mixed-case email is stored in lowercase.
        assertEquals(mail.toLowerCase(), user.getString("email"));
        assertTrue(user.getBoolean("ownPasswordSet"));
        // Logs in through the REST login endpoint with newpass1 to check that the new password was
        // saved.
        master("GET", "login?username=" + me.getUsername() + "&password=newpass1", null);

        waitShop(main);
        pack(main, 1, R.id.balance_button).performClick();
        // Once the data is complete, the same bronze button reaches Play with request code 10001.
        assertEquals(10001, shadowOf(main).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void withoutOwnPasswordCompleteRegisterShowsEachCheckAndATakenMail() throws Exception {
        String taken = "taken" + System.nanoTime() + "@example.org";
        // Another account holds this address, for the taken-email case below.
        master("POST", "users", new JSONObject().put("username", "t" + System.nanoTime()).put("password", "x").put("email", taken));
        User me = signedInUser(true, 0);
        String own = "own" + System.nanoTime() + "@example.org";
        // The email is set but ownPasswordSet is not, so the form opens prefilled with this email.
        updateUser(me, new JSONObject().put("email", own));
        MainActivity main = buyBronzeToCompleteRegister();
        assertEquals(own, text(main.findViewById(R.id.com_reg_email_et)));

        // Each case fails one check, in order: a blank second password, mismatched passwords, a
        // malformed email, then the other account's email, which is matched even in uppercase.
        String[][] cases = {{own, "pw", " "}, {own, "pw1", "pw2"}, {"no-mail@", "pw1", "pw1"}, {taken.toUpperCase(), "pw1", "pw1"}};
        int[] messages = {R.string.A5_0_com_reg_toast_pw_needed, R.string.A5_0_com_reg_toast_pw_not_equal,
                R.string.A5_0_com_reg_email_not_valid, R.string.A4_0_toast_mail_already_taken};
        for (int i = 0; i < cases.length; i++) {
            fillCompleteRegister(main, cases[i][0], cases[i][1], cases[i][2]);
            String msg = main.getString(messages[i]);
            // Waits for exactly this case's toast; the form must stay shown after every failed
            // check.
            waitFor(msg, () -> msg.equals(toast()), 15000);
            assertTrue(shown(main) instanceof CompleteRegister);
        }
        JSONObject user = master("GET", "users/" + me.getObjectId(), null);
        assertEquals(own, user.getString("email"));
        // optBoolean gives false both when the field is absent and when it is false. Together with
        // the unchanged email, this shows none of the four attempts saved anything.
        assertFalse(user.optBoolean("ownPasswordSet"));
    }
}
