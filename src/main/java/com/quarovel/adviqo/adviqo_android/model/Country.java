/*
 * Wraps the Parse Country class and keeps a process-wide static cache of the countries flagged for
 * the user app. loadCountries fills the cache through a background query and delivers it through
 * sendAnswerIfPossible, which posts the listener call to the main thread. getAllCountries reads
 * the same cache directly and stays empty until a load has succeeded.
 */
package com.quarovel.adviqo.adviqo_android.model;

import android.os.Handler;
import android.os.Looper;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Country")
public class Country extends ParseObject {
    public static final String KEY_COUNTRY_CALLING_CODE = "callingCode";
    public static final String KEY_COUNTRY_ISO = "countryISO";
    private static final String KEY_COUNTRY = "country";
    public static final String KEY_FOR_USER_APP = "forUserApp";
    private static final String KEY_POSITION = "position";

    /**
     * Shared by all callers and never replaced or cleared here. Listeners and getAllCountries
     * receive this very list, not a copy.
     */
    private static ArrayList<Country> mList = new ArrayList<Country>();


    public String getCountryISO() {
        return getString(KEY_COUNTRY_ISO);
    }

    public String getCountryCallCode() {
        return getString(KEY_COUNTRY_CALLING_CODE);
    }

    public String getCountryName() {
        return getString(KEY_COUNTRY);
    }

    /**
     * Serves the static cache once it holds entries; otherwise queries user-app countries sorted
     * by position, then name. A failed or empty load leaves the cache empty, so the next call
     * queries again. Two calls made before the first load finishes both query; only the first
     * answer fills the cache.
     */
    public static void loadCountries(final CountriesLoadedListener listener) {

        if (mList != null && mList.size() > 0) {
            sendAnswerIfPossible(listener, mList);
        } else {
            ParseQuery<Country> query = new ParseQuery<>(Country.class);
            query.whereEqualTo(KEY_FOR_USER_APP, true);
            query.orderByAscending(KEY_POSITION);
            query.addAscendingOrder(KEY_COUNTRY);
            query.findInBackground(new FindCallback<Country>() {
                @Override
                public void done(List<Country> countries, ParseException e) {
                    // A query error leaves countries null. The isEmpty check keeps a second
                    // overlapping load from appending a duplicate set.
                    if (countries != null && mList.isEmpty()) {
                        for (Country country : countries) {
                            mList.add(country);
                        }
                    }
                    // The listener is answered even after a failure, and then it gets the empty
                    // list.
                    sendAnswerIfPossible(listener, mList);
                }
            });
        }
    }

    public static ArrayList<Country> getAllCountries(){
        return mList;
    }

    /**
     * A null listener means nothing is posted. Posting to the main looper runs onLoaded on the UI
     * thread, whether the answer came from the cache or from the query callback.
     */
    private static void sendAnswerIfPossible(final CountriesLoadedListener listner, final ArrayList<Country> list) {
        if (listner != null) {
            Handler hand = new Handler(Looper.getMainLooper());
            hand.post(new Runnable() {
                @Override
                public void run() {
                    listner.onLoaded(list);
                }
            });
        }
    }

    public interface CountriesLoadedListener {
        void onLoaded(ArrayList<Country> list);
    }
}
