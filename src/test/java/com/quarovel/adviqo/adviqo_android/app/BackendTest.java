package com.quarovel.adviqo.adviqo_android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The backend stand-in as the app's own classes reach it: ParseConfig, cloud functions and REST. */
public class BackendTest extends AppTestBase {
    interface Work { void run() throws Exception; }

    /** Parse's and Retrofit's blocking calls run off the main thread, as in the app. */
    static void bg(Work w) throws Exception {
        AtomicReference<Throwable> err = new AtomicReference<>();
        Thread t = new Thread(() -> { try { w.run(); } catch (Throwable e) { err.set(e); } });
        t.start();
        t.join(30000);
        if (err.get() != null) throw new AssertionError(err.get());
    }

    static String text(Response r) throws Exception {
        return new Scanner(r.getBody().in(), "UTF-8").useDelimiter("\\A").next();
    }

    static int balance() throws Exception {
        Response r = RestServiceHelper.getRestService().getUserAccountInfo();
        return Integer.parseInt(RestServiceHelper.readResponseBody(r.getBody().in()).get("accountOutbox").toString());
    }

    @Test
    public void smsCodeVerifiesNumberAndWrongCodeIsRefused() throws Exception {
        String phone = "0049171" + (1000000 + System.nanoTime() % 8999999);
        bg(() -> {
            User u = new User();
            u.setUsername("t" + System.nanoTime());
            u.setPassword("pw");
            u.signUp();
            u.put("tempAccount", true);
            u.setNotVerifiedPhoneNumber(phone);
            u.save();
        });
        AtomicReference<Boolean> res = new AtomicReference<>();
        BackendCalls.requestVerifySMS(ok -> res.set(ok));
        waitFor("sms request", () -> res.get() != null, 10000);
        assertTrue(res.get());
        String code = master("GET", "classes/SMSCode?where=" + URLEncoder.encode("{\"phoneNumber\":\"" + phone + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0).getString("code");

        res.set(null);
        BackendCalls.verifySMSCode("000000".equals(code) ? "111111" : "000000", "pw2", ok -> res.set(ok));
        waitFor("wrong code", () -> res.get() != null, 10000);
        assertFalse(res.get());

        res.set(null);
        BackendCalls.verifySMSCode(code, "pw2", ok -> res.set(ok));
        waitFor("right code", () -> res.get() != null, 10000);
        assertTrue(res.get());
        bg(() -> {
            ParseUser.logOut();
            User u = (User) ParseUser.logIn(phone, "pw2");
            assertTrue(u.isPhoneVerified());
            assertEquals(phone, u.getPhoneNumber());
            assertEquals(Integer.parseInt(BackendCalls.getWelcomeGiftAmount()), balance());
            JSONArray tr = RestServiceHelper.readResponseBodyAsArray(
                    RestServiceHelper.getRestService().getUserTransactions().getBody().in());
            assertEquals("REGISTER_TRANSACTION", tr.getJSONObject(0).getString("type"));
        });
    }

    @Test
    public void parseConfigFeedsPrefsAndCosts() throws Exception {
        master("PUT", "config", new JSONObject().put("params", new JSONObject().put("minBuildNumber", 801)));
        try {
            bg(() -> {
                BackendCalls.readParseConfig();
                assertEquals(801, Prefs.getMinBuildNumber());
                assertTrue(Prefs.isCallEnabled());
                assertEquals(20, BackendCalls.getCostsFor1ChatRandom());
                assertEquals(110, BackendCalls.getAmountOfSpiritCoinsForPackage("silver"));
            });
        } finally {
            master("PUT", "config", new JSONObject().put("params", new JSONObject().put("minBuildNumber", 800)));
        }
    }

    @Test
    public void payForMessageChargesOnceAndRefusesWithoutCredits() throws Exception {
        signedInUser(true, 25);
        bg(() -> {
            AQChatMessage paid = new AQChatMessage();
            paid.setMessage("a question for any reader");
            paid.setSender(User.getCurrentUser());
            paid.save();
            RestServiceHelper.getRestService().payForMessage(paid.getObjectId(), "{}");
            RestServiceHelper.getRestService().payForMessage(paid.getObjectId(), "{}");
            paid.fetch();
            assertTrue(paid.getBoolean(AQChatMessage.KEY_MESSAGE_PAID));
            assertEquals(25 - BackendCalls.getCostsFor1ChatRandom(), balance());

            AQChatMessage unpaid = new AQChatMessage();
            unpaid.setMessage("one more question");
            unpaid.setSender(User.getCurrentUser());
            unpaid.save();
            try {
                RestServiceHelper.getRestService().payForMessage(unpaid.getObjectId(), "{}");
                fail("a message the balance can't pay is refused");
            } catch (RetrofitError e) {
                assertEquals(402, e.getResponse().getStatus());
            }
            unpaid.fetch();
            assertFalse(unpaid.getBoolean(AQChatMessage.KEY_MESSAGE_PAID));
            assertEquals(1, ParseQuery.getQuery(AQChatMessage.class)
                    .whereEqualTo(AQChatMessage.KEY_SENDER, User.getCurrentUser())
                    .whereEqualTo(AQChatMessage.KEY_MESSAGE_PAID, true).count());
        });
    }

    @Test
    public void googleReceiptCreditsItsPackageOnce() throws Exception {
        signedInUser(true, 0);
        String receipt = "{\"orderId\":\"GPA." + System.nanoTime() + "\",\"productId\":\"bronze\",\"purchaseToken\":\"t\"}";
        for (int i = 0; i < 2; i++) {
            AtomicReference<Integer> status = new AtomicReference<>();
            RestServiceHelper.getRestService().getCreditviaGoogle(receipt, "sig", new Callback<Response>() {
                public void success(Response r, Response r2) { status.set(r.getStatus()); }
                public void failure(RetrofitError e) { status.set(-1); }
            });
            waitFor("receipt", () -> status.get() != null, 10000);
            assertEquals(200, (int) status.get());
        }
        bg(() -> {
            BackendCalls.readParseConfig();
            assertEquals(BackendCalls.getAmountOfSpiritCoinsForPackage("bronze"), balance());
        });
    }

    @Test
    public void openTextsTestimonialsAndCurrency() throws Exception {
        bg(() -> {
            assertTrue(text(RestServiceHelper.getOpenRestService().getTerms_de()).length() > 20);
            assertTrue(text(RestServiceHelper.getOpenRestService().getFAQ_en()).length() > 20);
            JSONObject t = RestServiceHelper.readResponseBody(RestServiceHelper.getOpenRestService().getUserTestimonials().getBody().in());
            assertTrue(t.getJSONArray("texts").getJSONObject(0).has("order"));
            String csv = text(RestServiceHelper.getCurrecyRestService().getExchangeRate("USDEUR=x"));
            assertTrue(Double.parseDouble(csv.split(",")[1].trim()) > 0);
        });
    }

    @Test
    public void cloudFunctionsAnswerTheirCallers() throws Exception {
        User me = signedInUser(false, 0);
        bg(() -> {
            Map<String, Object> p = new HashMap<>();
            p.put("username", me.getUsername());
            assertEquals("true", com.parse.ParseCloud.callFunction("usernameAlreadyTaken", p));
            p.put("username", "0049000" + System.nanoTime());
            assertEquals("false", com.parse.ParseCloud.callFunction("usernameAlreadyTaken", p));

            AQChatMessage m = new AQChatMessage();
            m.setMessage("delete me");
            m.setSender(me);
            m.save();
            Map<String, Object> d = new HashMap<>();
            d.put("messageID", m.getObjectId());
            d.put("deletedBySender", false); // I am not its receiver
            try {
                com.parse.ParseCloud.callFunction("setDeleteState", d);
                fail("only the receiver may delete for the receiver");
            } catch (ParseException expected) {
            }
            d.put("deletedBySender", true);
            com.parse.ParseCloud.callFunction("setDeleteState", d);
            m.fetch();
            assertTrue(m.getBoolean(AQChatMessage.KEY_DELETED_BY_SENDER));
        });
    }
}
