/*
 * Turns the profile's transaction list, a JSON array, into CreditHistoryData rows. A first pass
 * collects receiver ids as User pointers, and a single Reader query resolves them into
 * mAllPartners. A second pass converts each transaction with createDataFromJSON, which uses
 * getName to find partner names in that list. Transactions whose signed credit amount is zero are
 * left out. The timeout handler from onStartLoading is stopped when loading ends, whether it
 * succeeded or failed.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.credits.CreditHistoryData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use Loader Manager to read the credit history entries from Parse
 *
 */
public class CreditHistoryLoader extends AsyncTaskLoader<List<CreditHistoryData>> {
    private static final String TAG = CreditHistoryLoader.class.getSimpleName();

    private TimeoutHandler mTimeoutHandler;

    /**
     * Readers of the receivers from the first pass, set by each load and read by getName in the
     * second pass. The query must therefore run before any conversion.
     */
    List<Reader> mAllPartners;

    public CreditHistoryLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mTimeoutHandler != null){
            mTimeoutHandler.stopTimeout();
        }
        mTimeoutHandler = new TimeoutHandler(getContext(), this, null);
        forceLoad();
    }

    @Override
    public List<CreditHistoryData> loadInBackground() {
        List<CreditHistoryData> result = null;
        try {

            result = new ArrayList<>();
            JSONArray allTans = AQContext.getProfile().getTransactions();

            List<User> partnerIdList = new ArrayList<>();

            // First pass: only receivers longer than two characters are collected, as User objects
            // carrying just the object id so they can act as pointers in the query.
            if (allTans != null) {

                JSONObject oneTrans = null;
                for (int i = 0; i < allTans.length(); i++) {
                    try {
                        oneTrans = allTans.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (oneTrans != null) {

                        // getString throws when the key is missing, which ends the whole load with
                        // null through the outer catch.
                        String receiver = oneTrans.getString("receiver");
                        if (receiver != null && receiver.length() > 2) {
                            User usr = new User();
                            usr.setObjectId(receiver);
                            partnerIdList.add(usr);
                        }
                    }
                }

            }

            // Finds readers whose user pointer matches any collected receiver.
            ParseQuery<Reader> allPartnersQuery = new ParseQuery<>(Reader.class);
            allPartnersQuery.whereContainedIn("user", partnerIdList);
            mAllPartners = allPartnersQuery.find();

            if (allTans != null) {

                JSONObject oneTrans = null;
                // Second pass over the same transactions. Items that fail to parse are skipped.
                for (int i = 0; i < allTans.length(); i++) {
                    try
                    {
                        oneTrans = allTans.getJSONObject(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        oneTrans = null;
                    }
                    if (oneTrans != null)
                    {
                        CreditHistoryData historyData = createDataFromJSON(oneTrans);
                        // Zero amounts are skipped. This includes items where createDataFromJSON
                        // hit a JSONException before the amount was set.
                        if (historyData.getCredits() != 0)
                        {
                            result.add(historyData);
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any other failure makes the loader deliver null instead of a partial list.
            return null;
        }
        finally {

            if (mTimeoutHandler != null) {
                mTimeoutHandler.stopTimeout();
            }
        }
        return result;
    }

    /**
     * Reads the fields, takes the absolute amount and then applies a sign by type. Example:
     * CHAT_TRANSACTION with currencyUnits -5 gives abs 5, times -1 gives -5. An unknown type keeps
     * type 0 and a positive amount. After a JSONException, fields already read are kept and the
     * rest stay at their defaults.
     */
    private CreditHistoryData createDataFromJSON(JSONObject json) {

        int chdType = 0;
        int chdCredits = 0;
        Date chdDate = null;
        String chdPartner = null;
        String chdPartnerID = null;
        String chdDesc = null;
        int creditMultiplyer = 1;

        //{"type":"GIFT_TRANSACTION","reason":"","sender":"YqDMoWf5Tm","receiver":"0Hq7VRCEoS",
        // "currencyUnits":5,"objectId":"oduJAxzlth","createdAt":1472112136281,"updatedAt":1472112136281}
        try
        {
            json.getString("sender");
            // currencyUnits and createdAt are parsed from strings. A non-numeric value throws
            // NumberFormatException, which leaves this method and ends the load with null in the
            // caller's catch.
            String credits = json.getString("currencyUnits");
            String type = json.getString("type");
            String receiver = json.getString("receiver");
            json.getString("reason");
            String createdAt = json.getString("createdAt");

            chdCredits = Math.abs(Integer.parseInt(credits));
            chdDate = new Date(Long.parseLong(createdAt));

            switch (type) {

                case "CHAT_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_CHAT;
                    creditMultiplyer = -1;
                    chdPartnerID = receiver;
                    chdPartner = getName(chdPartnerID);
                    break;
                case "CALL_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_CALL;
                    creditMultiplyer = -1;
                    chdPartnerID = receiver;
                    chdPartner = getName(chdPartnerID);
                    break;

                case "REGISTER_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_REGISTER;
                    chdDesc = AQContext.getResString(R.string.C11_0_credit_history_registration_gift);
                    break;
                case "BUYING_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_BUY;

                    chdPartner = AQContext.getResStringWC(R.string.C11_0_credit_history_management_partner_wc, R.string.app_name);

                    // Chooses the tier text by comparing against package amounts in ascending
                    // order. An amount at or below bronze gets bronze, then silver, then gold, and
                    // anything above gold gets platin. Example: if bronze were 10 and silver 25, a
                    // purchase of 20 would get silver.
                    if (chdCredits <= BackendCalls.getAmountOfSpiritCoinsForPackage("bronze"))
                    {
                        chdDesc = AQContext.getResString(R.string.C11_0_credit_history_bought_credits_bronze);
                    }
                    else
                    if (chdCredits <= BackendCalls.getAmountOfSpiritCoinsForPackage("silver"))
                    {
                        chdDesc = AQContext.getResString(R.string.C11_0_credit_history_bought_credits_silver);
                    }
                    else
                    if (chdCredits <= BackendCalls.getAmountOfSpiritCoinsForPackage("gold"))
                    {
                        chdDesc = AQContext.getResString(R.string.C11_0_credit_history_bought_credits_gold);
                    }
                    else
                    {
                        chdDesc = AQContext.getResString(R.string.C11_0_credit_history_bought_credits_platin);
                    }
                    break;
                // Gifts and removals get no partner or description; removals are shown as negative
                // amounts.
                case "GIFT_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_GIFT;
                    break;

                case "REMOVED_TRANSACTION":
                    chdType = CreditHistoryData.TRANS_ID_REMOVE;
                    creditMultiplyer = -1;
                    break;
            }

            chdCredits = chdCredits  * creditMultiplyer;

        } catch (JSONException e) {
            Logg.e(TAG, "");
            e.printStackTrace();
        }
        return new CreditHistoryData(chdPartnerID, chdPartner, chdType, chdDate, chdCredits, chdDesc);
    }


    /**
     * Returns the name of the first reader in mAllPartners whose user id equals userID. It returns
     * an empty string when the id is null or five characters or shorter, when the list is null or
     * empty, when no reader matches, or when the lookup throws.
     */
    private String getName(String userID)
    {
        String name = "";

        if (userID == null || userID.length() <= 5 || mAllPartners == null || mAllPartners.size() == 0)
            return name;

        try
        {

            for (Reader partner : mAllPartners)
            {
                if (partner.getUser().getObjectId().equals(userID))
                {
                    return partner.getName();
                }
            }
            Logg.w(TAG, "could not find the reader for userID: " + userID);
        }
        catch (Exception e)
        {
            Logg.w(TAG, "Exception: could not find the reader for userID: " + userID + " - msg: " + e.getMessage());
            e.printStackTrace();
        }

        return name;
    }

}
