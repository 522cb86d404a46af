package com.quarovel.adviqo.adviqo_android.ui.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

public class CreditsTest extends AppTestBase {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Prefs.setCallEnabled(true);
    }

    /** Plays the Play app: its billing service becomes bindable. */
    void bindPlay() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PlayBillingStandIn(app));
    }

    static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frag_place1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : text(ShadowToast.getLatestToast().getView(), R.id.message);
    }

    /** Side menu → account → balance tile, as the user goes; waits until the shop is built. */
    static BalanceFragment openBalance(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_main_account).performClick();
        waitFor("account grid", () -> shown(main) instanceof AccountFragment
                && ((RecyclerView) main.findViewById(R.id.account_recycler)).getChildCount() > 0, 10000);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_recycler);
        String balance = main.getString(R.string.C2_0_account_balance);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (balance.equals(text(grid.getChildAt(i), R.id.btn_acc_elem_image))) grid.getChildAt(i).performClick();
        }
        waitFor("balance screen", () -> shown(main) instanceof BalanceFragment, 10000);
        return (BalanceFragment) shown(main);
    }

    static void waitShop(MainActivity main) throws Exception {
        waitFor("shop built", () -> shown(main) instanceof BalanceFragment && main.findViewById(R.id.balance_pay_elements) != null
                && ((ViewGroup) main.findViewById(R.id.balance_pay_elements)).getChildCount() == 5, 15000);
    }

    /** Package row i (message, bronze, silver, gold, platinum). */
    static View pack(MainActivity main, int i) {
        return ((ViewGroup) main.findViewById(R.id.balance_pay_elements)).getChildAt(i);
    }

    static JSONArray transactions(String userId) throws Exception {
        return master("GET", "classes/CreditTransaction?where=" + URLEncoder.encode(
                new JSONObject().put("userId", userId).toString(), "UTF-8"), null).getJSONArray("results");
    }

    @Test
    public void balanceShowsCreditsAndTheFivePackages() throws Exception {
        bindPlay();
        signedInUser(true, 120);
        MainActivity main = launchApp(true);
        openBalance(main);
        waitShop(main);

        assertEquals("120 credits", text(main.findViewById(R.id.balance_complete_layout), R.id.balance_coins_status));
        assertEquals("That is 6 messages or 8 call minutes.", text(main.findViewById(R.id.balance_complete_layout), R.id.balance_coins_status_subtext));
        assertEquals(View.VISIBLE, main.findViewById(R.id.balance_btn_credit_history).getVisibility());
        String[][] rows = {
                {"Buy for €1.99", "1 message", null},
                {"Buy for €4.99", "2 messages or 3 call minutes", "50 credits"},
                {"Buy for €9.99", "5 messages or 7 call minutes", "110 credits"},
                {"Buy for €39.99", "25 messages or 33 call minutes", "500 credits"},
                {"Buy for €129.99", "90 messages or 120 call minutes", "1800 credits"}};
        for (int i = 0; i < rows.length; i++) {
            View row = pack(main, i);
            assertEquals(rows[i][0], text(row, R.id.balance_button_text));
            assertEquals(rows[i][1], text(row, R.id.balance_big_text));
            if (rows[i][2] != null) assertEquals(rows[i][2], text(row, R.id.balance_small_text));
        }
    }

    @Test
    public void cancelledPurchaseChangesNothingAndApprovedOneIsCredited() throws Exception {
        bindPlay();
        User me = signedInUser(true, 10);
        master("PUT", "users/" + me.getObjectId(), new JSONObject().put("email", me.getObjectId().toLowerCase() + "@example.org")
                .put("ownPasswordSet", true));
        MainActivity main = launchApp(true);
        openBalance(main);
        waitShop(main);

        // cancelled in Play: nothing changes, the shop stays
        pack(main, 1).findViewById(R.id.balance_button).performClick();
        ShadowActivity.IntentSenderRequest req = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(10001, req.requestCode);
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals("bronze", buy.getStringExtra("sku"));
        Instrumentation.ActivityResult r = PlayBillingStandIn.answer(buy);
        shadowOf(main).callOnActivityResult(req.requestCode, r.getResultCode(), r.getResultData());
        idleFor(1000);
        assertTrue(shown(main) instanceof BalanceFragment);
        assertEquals(1, transactions(me.getObjectId()).length());

        // approved: consumed, receipt sent, 110 coins credited, back to the account grid
        pack(main, 2).findViewById(R.id.balance_button).performClick();
        req = shadowOf(main).getLastIntentSenderRequest();
        buy = shadowOf(app).getNextStartedActivity();
        assertEquals("silver", buy.getStringExtra("sku"));
        assertEquals("{\"quantity\":\"110\"}", buy.getStringExtra("developerPayload"));
        PlayBillingStandIn.approveNextPurchase();
        r = PlayBillingStandIn.answer(buy);
        shadowOf(main).callOnActivityResult(req.requestCode, r.getResultCode(), r.getResultData());
        waitFor("credited", () -> AQContext.getProfile().getCredits_cached() == 120 && shown(main) instanceof AccountFragment, 15000);
        assertEquals(main.getString(R.string.C9_0_balance_successfully_bought), toast());
        JSONArray all = transactions(me.getObjectId());
        assertEquals(2, all.length());
        openBalance(main);
        waitShop(main);
        assertEquals("120 credits", text(main.findViewById(R.id.balance_complete_layout), R.id.balance_coins_status));
    }
}
