/*
 * Binds to Play's billing service and, once connected, asks whether "inapp" billing is supported;
 * only a positive answer sets the setup flag that launchPurchaseFlow demands. launchPurchaseFlow
 * gets a buy intent from the service and starts it, parking the request code and listener until
 * the host forwards the matching activity result to handleActivityResult, which builds the
 * Purchase from the result extras. queryInventory pages through owned purchases and can then fetch
 * product details; queryInventoryAsync and the consume methods run their remote calls on a new
 * thread. A single flag, set in flagStartAsync and cleared on every outcome, allows one purchase,
 * query or consume at a time. dispose unbinds and drops the service, the setup flag and any
 * pending purchase listener.
 */
package com.quarovel.adviqo.adviqo_android.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API v3) for one-time ("inapp") products: setup,
 * owned items and prices, the purchase flow and consumption. Async operations run on a worker
 * thread and call their listener back on the main thread. Purchase signatures are not checked
 * here; the backend receives them.
 */
public class IabHelper {

    // Play's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used as the result when binding fails or the service stub comes back null.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // This helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Helper codes are negative, so IabResult.isSuccess, which only compares with 0, treats each
     * of them as a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Passed as the API level in every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    /**
     * Results of the async operations are posted here, so listeners run on the main thread
     * whichever thread started the operation.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; calls made before the
     * connection or after dispose find it null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only when isBillingSupported answered exactly OK; launchPurchaseFlow refuses to run
     * otherwise.
     */
    private boolean mSetupDone;

    // Read by PaymentHelper from other threads
    volatile boolean mAsyncInProgress;

    /**
     * The request code and listener are stored by launchPurchaseFlow and matched in
     * handleActivityResult; a null listener means no purchase flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * The public key would only serve a signature check, which is left to the backend.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is used for binding and package lookups, so the helper does not
        // hold on to the Context passed in.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays "billing unavailable" if asInterface gave no service, so setup then
                // reports failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // A remote exception (-1001) or any Play code other than 0 leaves setup not done.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The explicit package restricts the bind to the Play Store app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will follow, so the failure is
        // reported here at once, and the connection is dropped so dispose does not try to unbind
        // it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        mSetupDone = false;
        // Only unbinds when startSetup actually bound; otherwise only the fields are cleared.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a purchase result arriving later makes handleActivityResult
        // return false.
        mPurchaseListener = null;
    }

    /**
     * Starts Play's buy screen; the result comes back through handleActivityResult.
     * Throws IllegalStateException if setup failed or another async operation runs.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked before the async flag is set, so this failure does not leave the flag stuck.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        // Throws if another operation runs; on success the flag stays set until
        // handleActivityResult or one of the error branches below clears it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Each early exit clears the flag before calling the listener, so the listener may
                // start a new operation right away.
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the sender starts; the result reaches handleActivityResult only if the
            // Activity forwards it from its onActivityResult.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * @return true if the result belonged to the purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no flow pending, returns false so the caller handles the
        // result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before the callback, so a repeated result with the
        // same code is ignored and the callback can launch another flow.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;

        // With null data getResponseCode(null) gives OK, so a cancelled flow without extras still
        // lands in the RESULT_CANCELED branch.
        int response = getResponseCode(data == null ? null : data.getExtras());
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Starts as a bad response and becomes success only if both strings exist and the JSON
            // parses; for example RESULT_OK with data but no signature ends as -1002 with a null
            // purchase.
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing or invalid");
            if (purchaseData != null && signature != null) {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity returned OK but Play reported an error; Play's code is passed through
            // unchanged.
            result = new IabResult(response, "Problem purchasing item");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled");
        } else {
            // Any other result code, for example RESULT_FIRST_USER (1), falls here.
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Blocking: owned items and, if asked, the details of those and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Makes its remote calls on the calling thread; queryInventoryAsync calls it from a fresh
        // thread.
        Inventory inv = new Inventory();
        String packageName = mContext.getPackageName();
        try {
            String continueToken = null;
            // Owned items come in pages; the loop ends when the continuation token is null or
            // empty. Two pages: the first returns token "t", the second none, so getPurchases is
            // called twice.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                check(getResponseCode(owned), "Error refreshing inventory (querying owned items)");
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signature lists are paired by index.
                for (int i = 0; i < dataList.size(); i++) {
                    Purchase p = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                    // Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
                    inv.mPurchaseMap.put(p.getSku(), p);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            if (querySkuDetails) {
                // Details are asked for the owned SKUs plus moreSkus, without duplicates: owned
                // {a} and moreSkus [a, b] give [a, b].
                ArrayList<String> skus = new ArrayList<>(inv.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // With no SKUs there is no details call and the inventory holds no details.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    check(getResponseCode(details), "Error refreshing inventory (querying prices of items)");
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        SkuDetails d = new SkuDetails(json);
                        inv.mSkuMap.put(d.mSku, d);
                    }
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures, from either the owned items or the details, are turned
            // into IabException with the helper's codes.
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory"));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory"));
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The flag is set on the caller's thread before the worker starts, so a second call right
        // after this one throws.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Success is the default; on an exception the result is replaced and the inventory
                // stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Cleared on the worker before posting, so the listener can start another
                // operation.
                mAsyncInProgress = false;
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wrapped in a one-element list; the single listener later gets element 0 of purchases and
        // results.
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    /**
     * The public overloads pass exactly one listener and null for the other.
     */
    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed one after another; a failure does not stop the rest, and
                // results keep the order of purchases.
                for (Purchase purchase : purchases) {
                    try {
                        // Play's code is kept as the result, so any non-zero code becomes a failed
                        // IabResult for that purchase.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                        results.add(new IabResult(response, "Consume of sku " + purchase.getSku()));
                    } catch (RemoteException e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku()));
                    }
                }
                mAsyncInProgress = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized so two threads cannot both see the flag clear and both start; clearing happens
     * elsewhere as a plain volatile write.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start " + operation + " because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    /**
     * Turns any code other than OK into an IabException carrying that code and message.
     */
    private static void check(int response, String message) throws IabException {
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, message));
        }
    }

    /**
     * Play puts RESPONSE_CODE as Integer (sometimes Long); a missing code means OK.
     */
    private static int getResponseCode(Bundle b) {
        // A null bundle also yields OK, which handleActivityResult relies on when the result has
        // no data.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
