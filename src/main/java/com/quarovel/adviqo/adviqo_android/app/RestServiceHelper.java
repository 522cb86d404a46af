/*
 * Builds Retrofit clients for three endpoints whose base URLs come from string resources: the
 * signed-in account service, an open service for texts and testimonials, and an exchange-rate
 * service. Each getter builds a new RestAdapter and proxy on every call. Only the account client
 * adds the session token, through an interceptor that reads the current Parse user on each
 * request. Synchronous methods return the raw Response, and callers read its body with
 * readResponseBody or readResponseBodyAsArray, which buffer the stream into a string and parse it
 * as JSON.
 */
package com.quarovel.adviqo.adviqo_android.app;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The app's REST services (base URLs in res/values/settings.xml). Calls of RestService carry the
 * current user's Parse session token.
 */
public class RestServiceHelper {

    /** The signed-in user's account. */
    public interface RestService {
        /**
         * Methods that return Response run synchronously and block the calling thread until the
         * server answers.
         */
        @GET("/account")
        Response getUserAccountInfo();

        @GET("/transactions")
        Response getUserTransactions();

        @POST("/payForMessage/{messageId}")
        Response payForMessage(@Path("messageId") String messageId, @Body String body);

        /**
         * Sent as a form-encoded POST with the two fields. With a Callback parameter Retrofit runs
         * the request in the background and hands the result to the callback.
         */
        @FormUrlEncoded
        @POST("/getCreditviaGoogle")
        void getCreditviaGoogle(@Field("signedData") String signedData, @Field("signature") String signature,
                                Callback<Response> callback);
    }

    /** Texts and testimonials, no sign-in needed. */
    public interface OpenRestService {
        /**
         * Each text has a fixed path per language (de or en); the caller chooses the method for
         * the language it needs.
         */
        @GET("/texts/faq_de") Response getFAQ_de();
        @GET("/texts/faq_en") Response getFAQ_en();
        @GET("/texts/license_de") Response getLicense_de();
        @GET("/texts/license_en") Response getLicense_en();
        @GET("/texts/imprint_de") Response getImprint_de();
        @GET("/texts/imprint_en") Response getImprint_en();
        @GET("/texts/privacy_de") Response getPrivacy_de();
        @GET("/texts/privacy_en") Response getPrivacy_en();
        @GET("/texts/support_de") Response getSupport_de();
        @GET("/texts/support_en") Response getSupport_en();
        @GET("/texts/terms_de") Response getTerms_de();
        @GET("/texts/terms_en") Response getTerms_en();

        @GET("/testimonials")
        Response getUserTestimonials();
    }

    /** Exchange rates as CSV, e.g. "USDEUR=X",0.92 for the pair "USDEUR=x". */
    public interface CurrencyRestService {
        /**
         * The currency pair goes out as the query parameter s.
         */
        @GET("/quotes.csv")
        Response getExchangeRate(@Query("s") String pair);
    }

    public static RestService getRestService() {
        return new RestAdapter.Builder()
                .setEndpoint(AQApp.getInstance().getString(R.string.backend_rest_url))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Read on every request, not when the client is built, so a client created
                        // before sign-in still sends the token afterwards. With no user or no
                        // token the request goes out without the header.
                        ParseUser user = ParseUser.getCurrentUser();
                        if (user != null && user.getSessionToken() != null) {
                            request.addHeader("X-Parse-Session-Token", user.getSessionToken());
                        }
                    }
                })
                .build().create(RestService.class);
    }

    public static OpenRestService getOpenRestService() {
        return new RestAdapter.Builder()
                .setEndpoint(AQApp.getInstance().getString(R.string.backend_open_rest_url))
                .build().create(OpenRestService.class);
    }

    /**
     * Like the other getters, this builds a new adapter on every call.
     */
    public static CurrencyRestService getCurrecyRestService() {
        return new RestAdapter.Builder()
                .setEndpoint(AQApp.getInstance().getString(R.string.backend_currency_rest_url))
                .build().create(CurrencyRestService.class);
    }

    /**
     * The whole body is read into memory before parsing; a body that is not a JSON object throws
     * JSONException.
     */
    public static JSONObject readResponseBody(InputStream in) throws IOException, JSONException {
        return new JSONObject(readAll(in));
    }

    public static JSONArray readResponseBodyAsArray(InputStream in) throws IOException, JSONException {
        return new JSONArray(readAll(in));
    }

    /**
     * Reads line by line, so the original line breaks become '\n' after every line, the last one
     * included; JSON parsing ignores that whitespace. Bytes are always decoded as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        // Closing the reader also closes the stream that was passed in.
        reader.close();
        return sb.toString();
    }
}
