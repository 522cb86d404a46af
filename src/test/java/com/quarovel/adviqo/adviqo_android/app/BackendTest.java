package com.quarovel.adviqo.adviqo_android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The backend stand-in as the app's own classes reach it: ParseConfig, cloud functions and REST. The paths
 * that the app's screens take are tested with those screens; here are the server's rules they don't reach.
 */
public class BackendTest extends AppTestBase {
    static int balance() throws Exception {
        Response r = RestServiceHelper.getRestService().getUserAccountInfo();
        return Integer.parseInt(RestServiceHelper.readResponseBody(r.getBody().in()).get("accountOutbox").toString());
    }

    /** The right code verifies the number and credits the welcome gift (a wrong code: RegisterTest). */
    @Test
    public void smsCodeVerifiesNumberAndCreditsTheWelcomeGift() throws Exception {
        String phone = "0049171" + (1000000 + System.nanoTime() % 8999999);
        inBackground(() -> {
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
        String code = find("SMSCode", new JSONObject().put("phoneNumber", phone)).getJSONObject(0).getString("code");

        res.set(null);
        BackendCalls.verifySMSCode(code, "pw2", ok -> res.set(ok));
        waitFor("right code", () -> res.get() != null, 10000);
        assertTrue(res.get());
        inBackground(() -> {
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

    /** Paying twice for one message charges once (a message the balance can't pay: SendMessageTest). */
    @Test
    public void payForMessageChargesOnce() throws Exception {
        signedInUser(true, 25);
        inBackground(() -> {
            AQChatMessage paid = new AQChatMessage();
            paid.setMessage("a question for any reader");
            paid.setSender(User.getCurrentUser());
            paid.save();
            RestServiceHelper.getRestService().payForMessage(paid.getObjectId(), "{}");
            RestServiceHelper.getRestService().payForMessage(paid.getObjectId(), "{}");
            paid.fetch();
            assertTrue(paid.getBoolean(AQChatMessage.KEY_MESSAGE_PAID));
            assertEquals(25 - BackendCalls.getCostsFor1ChatRandom(), balance());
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
        inBackground(() -> {
            BackendCalls.readParseConfig();
            assertEquals(BackendCalls.getAmountOfSpiritCoinsForPackage("bronze"), balance());
        });
    }

    /** Testimonials as WebTextLoader reads them (the text pages: MenuTest; the currency service: TrackTest). */
    @Test
    public void testimonialsComeWithTheirOrder() throws Exception {
        inBackground(() -> {
            JSONObject t = RestServiceHelper.readResponseBody(RestServiceHelper.getOpenRestService().getUserTestimonials().getBody().in());
            assertTrue(t.getJSONArray("texts").getJSONObject(0).has("order"));
        });
    }

    /** (usernameAlreadyTaken and clearLoginData: RegisterTest; setDeleteState for sender and receiver: ChatHistoryTest.) */
    @Test
    public void setDeleteStateOnlyForTheMessagesSenderOrReceiver() throws Exception {
        User me = signedInUser(false, 0);
        inBackground(() -> {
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
