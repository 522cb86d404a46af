package com.quarovel.adviqo.adviqo_android.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.RestServiceHelper;
import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps IabHelper so that every purchase is consumed right away and its receipt is sent to the
 * backend, with unsent receipts kept in SharedPreferences for later.
 */
public class PaymentHelper {

	private static String TAG = PaymentHelper.class.getSimpleName();

	public static final String SKU_MESSAGE = "message";
	public static final String SKU_BRONZE = "bronze";
	public static final String SKU_SILVER = "silver";
	public static final String SKU_PLATIN = "platinum";
	public static final String SKU_GOLD = "gold";
	public static final String KEY_PENDING_PURCHASES = "pending_purchases_backend";

	public static String MODE_BUY_SPIRIT_COINS = "buy_spirit_coins";

	private Context context;

	private OnPaymentActionsListener listener;

	private String mode;

	// The helper object
	private IabHelper iabHelper;

	public static interface OnPaymentActionsListener {
		public void setGooglePlaySetupIsDone(boolean isDone);

		public void reactToError(Exception iabException);

		public void reactToFinishedConsume();

		public void reactToFinishedPayment();

		public void onAllOperationsFinished(boolean isSucceed);
	}

	/**
	 * Do this first!
	 */
	public PaymentHelper(Context context, OnPaymentActionsListener listener, String mode) {
		this.listener = listener;
		this.mode = mode;
		this.context = context;
		// Initialize the billing helper with the app's public license key
		iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}

	/**
	 * Starts the setup process. This will start up the setup process asynchronously. You will be notified through
	 * the listener when the setup process is complete. This method is safe to call from a UI thread.
	 */
	public void startSetup() {
		// The listener receives setGooglePlaySetupIsDone first and then exactly one
		// onAllOperationsFinished call.
		iabHelper.startSetup(mSetupFinishedListener);
	}

	/**
	 * Call when done;
	 */
	public void dispose() {
		iabHelper.dispose();
	}

	/**
	 * Begin an in-app billing purchase.
	 *
	 * @param act         The activity whose onActivityResult will be called when the purchase completes.
	 * @param sku         The sku of the item to purchase.
	 * @param requestCode A request code (to differentiate from other responses --
	 *                    as in startActivityForResult).
	 * @param extraData   Extra data (developer payload), which will be returned with the purchase data
	 *                    when the purchase completes. This extra data will be permanently bound to that purchase
	 *                    and will always be returned when the purchase is queried.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, String extraData) {
		iabHelper.launchPurchaseFlow(act, sku, requestCode, mPurchaseFinishedListener, extraData);
	}

	/**
	 * Should be called in the parent activity (or fragment) onActivityResult method to process the result of a purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Items for InappPayment
	 */
	public Inventory getPurchasableItems() {
		// The order of the SKUs does not matter, because the result is looked up by SKU.
		List<String> skuList = new ArrayList<>();
		skuList.add(SKU_BRONZE);
		skuList.add(SKU_SILVER);
		skuList.add(SKU_PLATIN);
		skuList.add(SKU_GOLD);
		skuList.add(SKU_MESSAGE);
		Inventory inventory = null;
		try {
			// This is a blocking call that also fetches SKU details. Returns null if the query
			// throws, so callers must handle null.
			inventory = iabHelper.queryInventory(true, skuList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inventory;
	}
	/*
	 * Setup and Events
	 */

	/**
	 * Will set up the check for unconsumend purchases asynchron after it has been set up.
	 */
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			// Always called, before any inventory work starts.
			listener.setGooglePlaySetupIsDone(result.isSuccess());
			if (result.isSuccess()) {
				// If another async IabHelper operation is still running, no new one can start. In
				// that case the code only waits for it to end and does not consume anything.
				if (getAsyncInProgress()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Polls every 200 ms. The counter runs from 50 down to -1, so the wait
							// is about 51 sleeps, or roughly 10.2 s. Only if the operation has
							// ended by then is success reported.
							final int maxCounter = 50;
							int counter = maxCounter;

							while (getAsyncInProgress()) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								counter--;
								if (counter < 0) {
									break;
								}
							}
							listener.onAllOperationsFinished(!getAsyncInProgress());
						}
					}).start();
				} else {
					// Query inventory and consume all items
					iabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							// Any purchase still owned is consumed here. Consumed purchases are
							// then queued for the backend in mMultiConsumeFinishedListener.
							if (inv != null && inv.getAllPurchases().size() > 0) {
								iabHelper.consumeAsync(inv.getAllPurchases(), mMultiConsumeFinishedListener);
							} else {
								// Sends at most one stored receipt before reporting completion.
								checkForPendingPurchases();
								listener.onAllOperationsFinished(true);
							}
						}
					});
				}
			} else {
				// A failed setup is still reported as finished (not succeeded) so that callers do not wait
				// forever.
				listener.onAllOperationsFinished(false);
			}
		}
	};

	/**
	 * Called when the purchase has finished. On success the purchased item
	 * gets consumed.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// Oh noes! Handle the error
				listener.reactToError(new IabException(result));
			} else {

				// Attach the SKU details as developer payload
				List<String> actSKU = new ArrayList<>();
				// Fetches the details for just the purchased SKU so they can replace the developer
				// payload.
				actSKU.add(purchase.getSku());
				try {
					Inventory actInventory = iabHelper.queryInventory(true, actSKU);
					SkuDetails details = actInventory.getSkuDetails(actSKU.get(0));
					// If the query fails, the original payload is kept and consumption still goes
					// ahead.
					purchase.mDeveloperPayload = details.mJson;
				} catch (IabException e) {
					e.printStackTrace();
				}

				iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	/**
	 * Called when all the necessary checks and everything are successful. 
	 * Everything (in this application) has to be consumed after doing that.
	 * 
	 */
	IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// results and purchases are parallel lists, so index i refers to the same purchase in
			// both.
			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).isFailure()) {
					listener.reactToError(new IabException(results.get(i)));
				} else {
					// Successful consumes are only stored here. checkForPendingPurchases then
					// sends the first one, and each backend success sends the next.
					savePurchaseToSharedPrefs(purchases.get(i));
				}
			}
			checkForPendingPurchases();
			listener.onAllOperationsFinished(true);
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		//
		// Send message to backend. Supplied with method which will be called depending on what mode is set 
		// (for in-app payment)
		//
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (result.isFailure()) {
				listener.reactToError(new IabException(result));
			} else {
				// The consume is reported before the backend call, so the item is already used up
				// even if sending fails. On a send failure the receipt is stored and can be sent
				// again later.
				listener.reactToFinishedConsume();
				sendToBackend(purchase);
			}
		}
	};
	/*
	 * Backend handling
	 */

	private void sendToBackend(Purchase purchase) {
		// Don't send any purchases from AnonymousUsers
		if(!AQContext.getProfile().isAnonymous()) {
			// The backend receives the original signed JSON and its signature, not the parsed
			// fields.
			String signedData = purchase.getOriginalJson();
			String signature = purchase.getSignature();
			Logg.d(TAG, "signedData= " + signedData);
			Logg.d(TAG, "signature= " + signature);
			// In any other mode the consumed purchase is not sent and not stored.
			if (mode.equals(MODE_BUY_SPIRIT_COINS)) {
				RestServiceHelper.getRestService().getCreditviaGoogle(signedData, signature, new Callback<Response>() {

					@Override
					public void success(Response arg0, Response arg) {
						Logg.e(TAG, "PAY: suc.res1: " + arg0.toString());
						Logg.e(TAG, "PAY: suc.res2: " + arg.toString());
						Logg.e(TAG, "PAY: suc.res1: " + arg0.getReason());
						Logg.e(TAG, "PAY: suc.url: " + arg0.getUrl());
						Logg.e(TAG, "PAY: suc.head: " + arg0.getHeaders());
						InputStream in = null;
						try {
							in = arg0.getBody().in();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Logg.e(TAG, "PAY: suc.body(buf): " + getStringFromInputStream(in));
						Logg.e(TAG, "PAY: suc.status: " + arg0.getStatus());
						Logg.e(TAG, "PAY: suc.rea2: " + arg.getReason());
						Logg.e(TAG, "PAY: suc.url2: " + arg.getUrl());
						Logg.e(TAG, "PAY: suc.head2: " + arg.getHeaders());
						InputStream in2 = null;
						try {
							// This reads the body of arg0 a second time, not the body of arg.
							in2 = arg0.getBody().in();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Logg.e(TAG, "PAY: suc.body(buf)2: " + getStringFromInputStream(in2));
						Logg.e(TAG, "PAY: suc.body2: " + arg.getBody());
						Logg.e(TAG, "PAY: suc.status2: " + arg.getStatus());
						listener.reactToFinishedPayment();
						// Sends the next stored receipt. This chains through the queue one entry
						// per successful response.
						checkForPendingPurchases();
					}

					@Override
					public void failure(RetrofitError error) {
						Logg.e(TAG, "PAY: error: " + error.getMessage());
						// Stores the receipt so that a later checkForPendingPurchases can send it
						// again.
						savePurchaseToSharedPrefs(purchase);
						listener.reactToError(error);
					}
				});
			}
		}
	}

	/**
	 * Joins the lines without separators, so line breaks in the body are lost.
	 */
	private static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		// The stream stays null when reading the response body failed
		if (is == null) {
			return sb.toString();
		}

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Will append the given receipt to a seperate category in the settings data
	 *
	 * @param purchase The purchase receipt for later sending
	 */
	private void savePurchaseToSharedPrefs(Purchase purchase) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		try {
			// The stored value is a JSON array of [signature, originalJson] pairs, in the order
			// they were added.
			String prevPurchases = prefs.getString(KEY_PENDING_PURCHASES, "");
			JSONArray prevPurchasesAsJson;
			if (TextUtils.isEmpty(prevPurchases)) {
				prevPurchasesAsJson = new JSONArray();
			} else {
				prevPurchasesAsJson = new JSONArray(prevPurchases);
			}
			JSONArray purchaseAsJson = new JSONArray();
			// Index 0 holds the signature and index 1 holds the JSON. checkForPendingPurchases
			// depends on this order.
			purchaseAsJson.put(purchase.getSignature());
			purchaseAsJson.put(purchase.getOriginalJson());
			prevPurchasesAsJson.put(purchaseAsJson);
			// commit() writes synchronously, so the queue is on disk before the method returns.
			prefs.edit().putString(KEY_PENDING_PURCHASES, prevPurchasesAsJson.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one receipt per call. It takes the oldest receipt, sends it, and removes it from the
	 * queue.
	 */
	public void checkForPendingPurchases() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String purchasesAsString = prefs.getString(KEY_PENDING_PURCHASES, "");
		if (!TextUtils.isEmpty(purchasesAsString)) {
			try {
				JSONArray purchasesAsJSON = new JSONArray(purchasesAsString);
				// first at position 0
				JSONArray purchaseAsJSON = purchasesAsJSON.getJSONArray(0);
				// The arguments are the item type, originalJson (index 1) and signature (index 0).
				Purchase purchase = new Purchase("inapp", purchaseAsJSON.getString(1), purchaseAsJSON.getString(0));
				// The entry is removed right after the send starts. If the send fails, the receipt
				// is stored again at the end of the queue, so the queue does not stay blocked on
				// one entry.
				sendToBackend(purchase);
				// Removing the key when the last entry is used keeps the empty string as the
				// "nothing pending" state.
				if (purchasesAsJSON.length() <= 1) {
					prefs.edit().remove(KEY_PENDING_PURCHASES).commit();
				} else {
					JSONArray newPurchasesAsJSON = new JSONArray();
					// Copies every entry except the first, keeping the order of the rest.
					for (int i = 1; i < purchasesAsJSON.length(); i++) {
						newPurchasesAsJSON.put(purchasesAsJSON.get(i));
					}
					prefs.edit().putString(KEY_PENDING_PURCHASES, newPurchasesAsJSON.toString()).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean getAsyncInProgress() {
		// Reads the IabHelper flag directly. It is true while a setup-related async operation, a
		// purchase or a consume is running.
		return iabHelper.mAsyncInProgress;
	}

}
