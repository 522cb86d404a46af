/*
 * Caches six downloaded texts (FAQ, terms, license, imprint, privacy policy, support) and a
 * rotating list of testimonials in static fields, filled from the REST service on background
 * threads. Each text getter returns the cached text when it is non-empty; otherwise it starts a
 * load and returns a bundled offline resource, so early calls show offline text and later calls
 * the downloaded one. Texts are requested in German first on German devices, then in English, then
 * in German again until one is non-empty. Testimonials are sorted by their order field and swapped
 * in under the class lock that getNextTestimonical also takes, and each loader has a flag against
 * starting a second load while one runs.
 */
package com.quarovel.adviqo.adviqo_android.administration;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.app.RestServiceHelper;
import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class WebTextLoader {

    private static final String TAG = WebTextLoader.class.getSimpleName();

    /**
     * Testimonial texts in display order; rebuilt only inside the class lock in reloadTestimonials
     * and read by getNextTestimonical under the same lock.
     */
    private static ArrayList<String> mMarketingMessages = new ArrayList<String>();
    /**
     * Index of the last testimonial returned; it is advanced before reading, so the first call
     * after a load returns position 1 when the list has more than one entry.
     */
    private static int mCurrentMarketingText = 0;
    /**
     * An empty string means not loaded, and the matching getter then falls back to its offline
     * resource.
     */
    private static String mFAQ = "";
    private static String mGeneralCond = "";
    private static String mLicense = "";
    private static String mImprint = "";
    private static String mPrivacyPol = "";
    private static String mSupport = "";

    /**
     * Set before the loader thread starts and cleared at its end, so calls made during a load
     * return without starting another.
     */
    private static boolean mAlreadyLoading = false;
    /** Keeps a second testimonial reload from starting while one is running. */
    private static volatile boolean mTestimonialsLoading = false;

    /**
     * Runs under the class lock. With no testimonials it starts a background reload and returns a
     * resource text built from marketing_text1_wc and app_name; otherwise it steps through the
     * list in a cycle.
     */
    public static synchronized String getNextTestimonical() {
        String result = "";
        if (mMarketingMessages == null || mMarketingMessages.size() < 1) {
            reloadTestimonials();
            result = AQContext.getResStringWC(R.string.marketing_text1_wc, R.string.app_name);
        } else {
            // The modulo keeps the index in range even after a reload shrinks the list: with 3
            // entries an index of 2 moves to 0.
            mCurrentMarketingText = (mCurrentMarketingText + 1) % mMarketingMessages.size();
            result = mMarketingMessages.get(mCurrentMarketingText);
        }
        return result;
    }



    /**
     * Starts one background thread that fills all six texts in turn unless a load is already
     * running. It returns before any text arrives, and every failure is swallowed, so a text that
     * cannot be fetched just stays empty.
     */
    public static void loadAllExternalTexts() {
        if (mAlreadyLoading) {
            return;
        }
        mAlreadyLoading = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The device language decides whether German is tried first; for any other
                // language the English request is the first one made.
                String deviceLang = Locale.getDefault().getLanguage();
                try {
                    // This first step has no emptiness check, so on a German device a later call
                    // overwrites an already loaded text, while other devices keep theirs.
                    if (deviceLang.equals("de")) {
                        mFAQ    = readBodyAsString(RestServiceHelper.getOpenRestService().getFAQ_de());
                    }
                } catch (Exception ex) {}
                // Each step has its own try block, so a failed request falls through to the next
                // fallback instead of aborting the remaining texts.
                try {
                    if (mFAQ == null || mFAQ.length() < 1) {
                        mFAQ    = readBodyAsString(RestServiceHelper.getOpenRestService().getFAQ_en());
                    }
                } catch (Exception ex) {}
                // The third attempt retries German when English returned nothing or failed; on a
                // German device this is a second German request.
                try {
                    if (mFAQ == null || mFAQ.length() < 1) {
                        mFAQ    = readBodyAsString(RestServiceHelper.getOpenRestService().getFAQ_de());
                    }
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception e2) {
                    }
                }

                try {
                    if (deviceLang.equals("de")) {
                        mLicense = readBodyAsString(RestServiceHelper.getOpenRestService().getLicense_de());
                    }
                } catch (Exception ex) {}
                try {
                    if (mLicense == null || mLicense.length() < 1) {
                        mLicense = readBodyAsString(RestServiceHelper.getOpenRestService().getLicense_en());
                    }
                } catch (Exception ex) {}
                try {
                    if (mLicense == null || mLicense.length() < 1) {
                        mLicense = readBodyAsString(RestServiceHelper.getOpenRestService().getLicense_de());
                    }
                } catch (Exception ex) {}


                try {
                    try {
                        if (deviceLang.equals("de")) {
                            mImprint = readBodyAsString(RestServiceHelper.getOpenRestService().getImprint_de());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (mImprint == null || mImprint.length() < 1) {
                            mImprint = readBodyAsString(RestServiceHelper.getOpenRestService().getImprint_en());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (mImprint == null || mImprint.length() < 1) {
                            mImprint = readBodyAsString(RestServiceHelper.getOpenRestService().getImprint_de());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (deviceLang.equals("de")) {
                        mPrivacyPol = readBodyAsString(RestServiceHelper.getOpenRestService().getPrivacy_de());
                    }
                } catch (Exception ex) {}
                try {
                    if (mPrivacyPol == null || mPrivacyPol.length() < 1) {
                        mPrivacyPol = readBodyAsString(RestServiceHelper.getOpenRestService().getPrivacy_en());
                    }
                } catch (Exception ex) {}
                try {
                    if (mPrivacyPol == null || mPrivacyPol.length() < 1) {
                        mPrivacyPol = readBodyAsString(RestServiceHelper.getOpenRestService().getPrivacy_de());
                    }
                } catch (Exception ex) {}

                try {
                    if (deviceLang.equals("de")) {
                        mSupport    = readBodyAsString(RestServiceHelper.getOpenRestService().getSupport_de());
                    }
                } catch (Exception ex) {}
                try {
                    if (mSupport == null || mSupport.length() < 1) {
                        mSupport    = readBodyAsString(RestServiceHelper.getOpenRestService().getSupport_en());
                    }
                } catch (Exception ex) {}
                try {
                    if (mSupport == null || mSupport.length() < 1) {
                        mSupport    = readBodyAsString(RestServiceHelper.getOpenRestService().getSupport_de());
                    }
                } catch (Exception ex) {}


                try {
                    if (deviceLang.equals("de")) {
                        mGeneralCond = readBodyAsString(RestServiceHelper.getOpenRestService().getTerms_de());
                    }
                } catch (Exception ex) {}
                try {
                    if (mGeneralCond == null || mGeneralCond.length() < 1) {
                        mGeneralCond = readBodyAsString(RestServiceHelper.getOpenRestService().getTerms_en());
                    }
                } catch (Exception ex) {}
                try {
                    if (mGeneralCond == null || mGeneralCond.length() < 1) {
                        mGeneralCond = readBodyAsString(RestServiceHelper.getOpenRestService().getTerms_de());
                    }
                } catch (Exception ex) {}

                // Cleared only after all six texts have been tried, so getters called meanwhile
                // return offline text without starting a second load.
                mAlreadyLoading = false;
            }
        }).start();

    }

    /**
     * Reads the whole response body line by line into one string; callers treat an empty result as
     * not loaded and move on to their next fallback.
     */
    private static String readBodyAsString(Response response) {
        StringBuilder sb = new StringBuilder();
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line = null;
            // readLine strips line terminators and nothing is added back, so a body "a\nb" becomes
            // "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // On an I/O error the text read so far is returned; if that is empty, the caller's
            // next fallback request runs.
            try {
                e.printStackTrace();
            } catch (Exception e2) {
            }
        }
        return sb.toString();
    }


    /**
     * Returns the downloaded terms, or, while they are empty, starts a background load and returns
     * the offline terms resource; once the load has filled the text, later calls get the
     * downloaded version.
     */
    public static String getGeneralCond() {
        if (mGeneralCond == null || mGeneralCond.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_terms_and_cond);
        } else {
            return mGeneralCond;
        }
    }

    /**
     * Same fallback pattern as getGeneralCond, with the offline license resource.
     */
    public static String getLicense() {
        if (mLicense == null || mLicense.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_license);
        } else {
            return mLicense;
        }
    }

    /**
     * Same fallback pattern, with the offline imprint resource.
     */
    public static String getImprint() {
        if (mImprint == null || mImprint.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_imprint);
        } else {
            return mImprint;
        }
    }

    public static String getPrivacyPol() {
        if (mPrivacyPol == null || mPrivacyPol.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_privacy);
        } else {
            return mPrivacyPol;
        }
    }

    public static String getSupport() {
        if (mSupport == null || mSupport.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_support);
        } else {
            return mSupport;
        }
    }

    public static String getFAQText() {
        if (mFAQ == null || mFAQ.length() < 1) {
            loadAllExternalTexts();
            return AQContext.getResString(R.string.offline_faq);
        } else {
            return mFAQ;
        }
    }

    /**
     * Starts a background thread that downloads, orders and filters the testimonials unless a
     * reload is already running; returns before any data arrives.
     */
    public static void reloadTestimonials() {
        if (mTestimonialsLoading) {
            return;
        }
        mTestimonialsLoading = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The body is parsed as a JSON object whose "texts" array holds objects with
                    // "text" and "order" fields; any failure here is only logged and leaves the
                    // list as it was.
                    Response respTestimonials = RestServiceHelper.getOpenRestService().getUserTestimonials();
                    JSONObject respMessages = RestServiceHelper.readResponseBody(respTestimonials.getBody().in());
                    JSONArray texts = respMessages.getJSONArray("texts");
                    HashMap<Integer, String> newMarkMessage = new HashMap<Integer, String>();
                    // an unparsable order keeps the previous entry's order value
                    Integer ordInt = 0;
                    int hightestInt = 0;
                    for (int i = 0; i < texts.length(); i++) {
                        JSONObject obj = texts.getJSONObject(i);
                        try {
                            String text = obj.getString("text");
                            // An entry missing "text" or "order" throws JSONException and is
                            // skipped without taking a slot.
                            String order= obj.getString("order");
                            try {
                                ordInt = Integer.parseInt(order);
                            } catch (NumberFormatException e) {
                            }
                            // Duplicate orders move to the next free slot. For orders "2", "x",
                            // "2": the first takes 2, the unparsable one keeps 2 and moves to 3,
                            // and the third moves past 2 and 3 to 4, so the highest order is 4.
                            while (newMarkMessage.containsKey(ordInt)) {
                                ordInt++;
                            }
                            if (ordInt > hightestInt) {
                                hightestInt = ordInt;
                            }
                            newMarkMessage.put(ordInt, text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The stored list is touched only when at least one entry parsed, so a failed
                    // or empty response keeps the previous testimonials.
                    if (newMarkMessage != null && newMarkMessage.size() >= 1) {
                        // Under the lock of getNextTestimonical, which never sees the list half built.
                        synchronized (WebTextLoader.class) {
                            // Cleared and refilled inside the same lock block, so a reader sees
                            // either the old list or the complete new one.
                            mMarketingMessages.clear();
                            // Slots are copied from 0 up to the highest order, skipping gaps and
                            // keys below zero; texts of two characters or fewer are dropped, so
                            // the list can end up empty and the next getNextTestimonical then
                            // starts another reload.
                            for (int i = 0; i <= hightestInt; i++) {
                                String mesCurr = newMarkMessage.get(i);
                                if (mesCurr != null && mesCurr.length() > 2) {
                                    mMarketingMessages.add(mesCurr);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logg.d(TAG, "getTestimonials() faild ex: " + e.getMessage());
                }
                // Cleared after both success and failure, so a later getNextTestimonical on an
                // empty list can retry.
                mTestimonialsLoading = false;
            }
        }).start();
    }


}
