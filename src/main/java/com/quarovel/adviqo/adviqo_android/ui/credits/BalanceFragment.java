/*
 * Runs the screen that sells coin packages through in-app billing. It starts the billing setup,
 * loads per-package coin amounts and the user's cached credits, and builds one row per package
 * only after all three sources have reported. Two backend callbacks and the price loader all call
 * setupViews, which ignores the first two calls using a countdown and builds the screen on the
 * third. Prices read from the store are cached in Prefs and read back from there. Every failure
 * path shows the init-failed toast and runs command 9999. A purchase records its SKU so the
 * finished-payment callback can track it and report revenue.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.app.AQApp;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.utils.billing.IabException;
import com.quarovel.adviqo.adviqo_android.utils.billing.Inventory;
import com.quarovel.adviqo.adviqo_android.utils.billing.PaymentHelper;
import com.quarovel.adviqo.adviqo_android.utils.billing.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends BasicFragment {

  /**
   * Passed to launchPurchaseFlow as the request code; onActivityResult forwards results to the
   * helper, which matches them.
   */
  public final static int REQUEST_CODE_PAYMENT = 10001;
  private static final String TAG = BalanceFragment.class.getSimpleName();

  private PaymentHelper mPaymentHelper;
  private Inventory mInventory;
  private boolean mPaymentInitalized = false;

  private TextView tv_coinStatus;
  TextView tv_credit_history, tv_gold_btn, tv_bronze_btn, tv_silver_btn, tv_platin_btn, tv_message_btn;
  /**
   * Number of setupViews calls to swallow before building: the credits refresh and the
   * package-coins load each consume one, so the price loader's call is the one that builds.
   */
  private static final int LOADING_PROCESSES = 2;
  private int mLoadingsOnProgress = LOADING_PROCESSES;
  public static final String ARG_START_DIRECTLY_BUY_SKU = "bus_sku";
  /**
   * Set only after a purchase flow launches without throwing; reactToFinishedPayment reads it for
   * tracking and revenue.
   */
  private String mRequestedPackageSKU = "";

  TextView sub_header;
  /**
   * One config per row; setPackageCoins and setPricesFromSavedPreferences fill the texts, and
   * createviewFromPayElement adds tag and colours before drawing the row.
   */
  PaymentElementConfig configMessage = new PaymentElementConfig();
  PaymentElementConfig configBronze = new PaymentElementConfig();
  PaymentElementConfig configSilver = new PaymentElementConfig();
  PaymentElementConfig configGold = new PaymentElementConfig();
  PaymentElementConfig configPlatin = new PaymentElementConfig();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Reset on every view creation so a recreated view again waits for all three loads.
    mLoadingsOnProgress = LOADING_PROCESSES;


    // Initialize the payment Helper with the helper, and it's listener for interessting call backs.
    mPaymentHelper = new PaymentHelper(AQContext.getContext(), new PaymentHelper.OnPaymentActionsListener() {
      @Override
      public void reactToFinishedPayment() {
        try {
          // Tracks the SKU stored by buySpiritCoinsViaPlayStore, then reports revenue in cents
          // with the currency code taken from the inventory details.
          Track.sendEvent("buy_flow", "Package bought: " + BalanceFragment.this.mRequestedPackageSKU);
          Track.sendEvent("action", "buy credits (package " + BalanceFragment.this.mRequestedPackageSKU + ")");
          PriceCountryPair pcp = getPriceAndCountry(mRequestedPackageSKU);
          Track.trackeRevenue(pcp.cents, pcp.country);

          final Handler.Callback call = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
              executeCommand(9999, null);
              return true;
            }
          };
          // After the credit balance is refreshed, command 9999 runs; the purchase itself does not
          // rebuild the rows.
          AQContext.getProfile().refreshLocalCreditsInBackground(call);
          Logg.d(TAG, "reactToFinishedPayment");

          ViewUtils.showToast(getActivity(), R.string.C9_0_balance_successfully_bought);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void reactToFinishedConsume() {
        Logg.d(TAG, "reactToFinishedConsume");
      }

      @Override
      public void onAllOperationsFinished(boolean succ) {
        try {
          // A failed setup shows the error and runs command 9999; success enables purchases and
          // starts the price load, whose completion is the third setupViews call.
          if (!succ) {
            ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
            executeCommand(9999, null);
            Logg.d(TAG, "onAllOperationsFinished - FAIL!");
          } else {
            Logg.d(TAG, "onAllOperationsFinished");
            mPaymentInitalized = true;
            loadPricesInBackground();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void setGooglePlaySetupIsDone(boolean done) {
        Logg.d(TAG, "setGooglePlaySetupIsDone");
      }

      @Override
      public void reactToError(Exception ex) {
        Logg.d(TAG, "reactToError");
        try {
          // Response -1005 is tracked as a user abort and shows no toast. Every other error,
          // including non-billing exceptions, is tracked as a failure and runs command 9999.
          if (ex instanceof IabException && (((IabException) ex).getResult().getResponse() == -1005)) {
            Track.sendEvent("buy_flow", "User aborted payment");
          } else {
            ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
            Track.sendEvent("buy_flow", "Payment failed");
            executeCommand(9999, null);
          }
        } catch (Exception e) {
        }
      }
    }, PaymentHelper.MODE_BUY_SPIRIT_COINS);
    // Setup runs asynchronously and ends in onAllOperationsFinished, which is what sets
    // mPaymentInitalized.
    mPaymentHelper.startSetup();
    BackendCalls.loadPackageCoins(null);
    // First of the two counted loads; any exception from setupViews here is swallowed.
    AQContext.getProfile().refreshLocalCreditsInBackground(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        try {
          setupViews();
        } catch (Exception e) {
        }
        return false;
      }
    });

    // Second counted load: the callback fires once the package coin amounts are available for
    // setPackageCoins and the row builder.
    BackendCalls.loadPackageCoins(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        setupViews();
        return true;
      }
    });
    // If the pause handler runs its runnable, the screen shows the init error and runs command
    // 9999; setupViews stops this handler once the countdown reaches zero.
    startPauseHandler(new Runnable() {
              @Override
              public void run() {
                ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
                executeCommand(9999, null);
              }
            }
    );
    return inflater.inflate(R.layout.fragment_balance, container, false);
  }

  @Override
  public void onViewCreated(Bundle savedInstanceState) {
    super.onViewCreated(savedInstanceState);
    // Hides the content and shows the progress view until setupViews turns it back.
    showLoading(true);
  }

  /*
   * setPayLoad
   * Set the pay load which you will get back at the payment response.
   *
   */
  private String setPayLoad(String sku) {
    // Maps a SKU to its coin quantity as a JSON payload, e.g. "silver" gives {"quantity":"110"};
    // any other SKU, including "message", keeps the empty quantity.
    String quantity = "";

    JSONObject jo = new JSONObject();

    if (sku.equals("bronze")) {
      quantity = "50";
    }
    if (sku.equals("silver")) {
      quantity = "110";
    }
    if (sku.equals("gold")) {
      quantity = "500";
    }
    if (sku.equals("platinum")) {
      quantity = "1800";
    }
    try {
      jo.put("quantity", quantity);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return jo.toString();
  }

  private void setPricesFromSavedPreferences() {
    View v = getView();
    if (v != null) {
      String savedBronzePrize = null;
      String savedSilverPrize = null;
      String savedGoldPrize = null;
      String savedPlatinPrize = null;
      String savedMessagePrize = null;
      // All five cached prices must be present; if any lookup returns null or throws, loaded stays
      // false and the screen fails.
      boolean loaded = false;
      try {
        savedBronzePrize = Prefs.getSavedPackedPrize("bronze");
        savedSilverPrize = Prefs.getSavedPackedPrize("silver");
        savedGoldPrize = Prefs.getSavedPackedPrize("gold");
        savedPlatinPrize = Prefs.getSavedPackedPrize("platinum");
        savedMessagePrize = Prefs.getSavedPackedPrize("message");

        if (savedBronzePrize == null || savedSilverPrize == null || savedGoldPrize == null || savedPlatinPrize == null || savedMessagePrize == null) {
          loaded = false;
        } else {
          loaded = true;
        }
      } catch (Exception ex) {
      }
      if (!loaded) {

        ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
        executeCommand(9999, null);


      } else {
        // Each cached price string is inserted into the shared price template; rows created later
        // read these values.
        configBronze.price = String.format(AQContext.getResString(R.string.C9_0_balance_prize_wc), savedBronzePrize);
        configSilver.price = String.format(AQContext.getResString(R.string.C9_0_balance_prize_wc), savedSilverPrize);
        configGold.price = String.format(AQContext.getResString(R.string.C9_0_balance_prize_wc), savedGoldPrize);
        configPlatin.price = String.format(AQContext.getResString(R.string.C9_0_balance_prize_wc), savedPlatinPrize);
        configMessage.price = String.format(AQContext.getResString(R.string.C9_0_balance_prize_wc), savedMessagePrize);

      }
    }
  }

  private void loadPricesInBackground() {

    // The Handler uses the looper of the thread that calls this method, so setupViews runs there
    // and not on the worker thread.
    Handler.Callback callB = new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        setupViews();
        return false;
      }
    };
    final Handler handler = new Handler(callB);

    Thread getInitialPricesForPackagesThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Read once: onDestroy may null the field meanwhile.
        PaymentHelper helper = mPaymentHelper;
        if (helper != null) {
          // Queries the store for purchasable items on the worker thread; each SKU found has its
          // price saved in Prefs, and missing SKUs keep their previously cached price.
          mInventory = helper.getPurchasableItems();
          if (mInventory != null) {
            SkuDetails bronze = mInventory.getSkuDetails("bronze");
            if (bronze != null) {
              Prefs.savePackedPrize("bronze", bronze.getPrice());
            }
            SkuDetails silver = mInventory.getSkuDetails("silver");
            if (silver != null) {
              Prefs.savePackedPrize("silver", silver.getPrice());
            }
            SkuDetails gold = mInventory.getSkuDetails("gold");
            if (gold != null) {
              Prefs.savePackedPrize("gold", gold.getPrice());
            }
            SkuDetails platin = mInventory.getSkuDetails("platinum");
            if (platin != null) {
              Prefs.savePackedPrize("platinum", platin.getPrice());
            }
            SkuDetails message = mInventory.getSkuDetails("message");
            if (message != null) {
              Prefs.savePackedPrize("message", message.getPrice());
            }

          }
        }
        // Sent even when the helper or inventory is null, so setupViews always receives its third
        // call; missing prices then surface in setPricesFromSavedPreferences.
        handler.sendEmptyMessage(0);
      }
    });

    getInitialPricesForPackagesThread.start();
  }

  private PriceCountryPair getPriceAndCountry(String sku) {
    PriceCountryPair pcp = new PriceCountryPair();
    try {
      SkuDetails details = mInventory.getSkuDetails(sku);
      // Parses the JSON that follows the "SkuDetails:" prefix in the details' string form. If
      // mInventory or the details are null, or parsing fails, the exception is caught and the
      // defaults of 0 cents and "EUR" are returned.
      String split = details.toString().split("SkuDetails:")[1];
      JSONObject jo = new JSONObject(split);
      // Micros divided by 10000 give hundredths of the currency unit, e.g. 4990000 micros becomes
      // 499 cents; the cast drops any remainder.
      pcp.cents = (int) (jo.getDouble("price_amount_micros") / 10000);
      pcp.country = jo.getString("price_currency_code");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pcp;
  }

  /**
   * Writes each package's coin amount from the backend into the coin template; it does nothing
   * once the view is gone.
   */
  private void setPackageCoins() {
    if (getView() != null) {
      configBronze.spiritCoinText = String.format(AQContext.getResString(R.string.C9_0_balance_coins_wc), BackendCalls.getAmountOfSpiritCoinsForPackage("bronze"));
      configSilver.spiritCoinText = String.format(AQContext.getResString(R.string.C9_0_balance_coins_wc), BackendCalls.getAmountOfSpiritCoinsForPackage("silver"));
      configGold.spiritCoinText = String.format(AQContext.getResString(R.string.C9_0_balance_coins_wc), BackendCalls.getAmountOfSpiritCoinsForPackage("gold"));
      configPlatin.spiritCoinText = String.format(AQContext.getResString(R.string.C9_0_balance_coins_wc), BackendCalls.getAmountOfSpiritCoinsForPackage("platinum"));
      configMessage.spiritCoinText = String.format(AQContext.getResString(R.string.C9_0_balance_coins_wc), BackendCalls.getAmountOfSpiritCoinsForPackage("message"));
    }
  }

  private void createViews() {
    View v = getView();

    // Set up Buttons
    tv_bronze_btn = (TextView) getView().findViewById(R.id.balance_add_50coins_btn);
    tv_silver_btn = (TextView) getView().findViewById(R.id.balance_silver_add_btn);
    tv_gold_btn = (TextView) getView().findViewById(R.id.balance_gold_add_btn);
    tv_platin_btn = (TextView) getView().findViewById(R.id.balance_platinum_add_btn);
    tv_message_btn = (TextView) getView().findViewById(R.id.balance_add_1_message_coins_btn);

    sub_header = (TextView) getView().findViewById(R.id.balance_coins_status_subtext);
    tv_coinStatus = (TextView) getView().findViewById(R.id.balance_coins_status);
    tv_credit_history = (TextView) getView().findViewById(R.id.balance_btn_credit_history);
    tv_coinStatus = (TextView) getView().findViewById(R.id.balance_coins_status);

    if (v != null) {
      // Rows are added in the order message, bronze, silver, gold, platinum; the platinum row
      // hides its bottom line because it is last.
      LinearLayout payContent = (LinearLayout) v.findViewById(R.id.balance_pay_elements);
      payContent.addView(createviewFromPayElement(configMessage, "message"));
      payContent.addView(createviewFromPayElement(configBronze, "bronze"));
      payContent.addView(createviewFromPayElement(configSilver, "silver"));
      payContent.addView(createviewFromPayElement(configGold, "gold"));
      payContent.addView(createviewFromPayElement(configPlatin, "platinum"));


    }

  }

  private View createviewFromPayElement(PaymentElementConfig config, String sku) {
    View oneElem = LayoutInflater.from(AQContext.getContext()).inflate(R.layout.balance_content_button, null);
    TextView balance_label = (TextView) oneElem.findViewById(R.id.balance_label);
    TextView balance_big_text = (TextView) oneElem.findViewById(R.id.balance_big_text);
    TextView balance_small_text = (TextView) oneElem.findViewById(R.id.balance_small_text);
    TextView balance_button_text = (TextView) oneElem.findViewById(R.id.balance_button_text);
    TextView balance_button = (TextView) oneElem.findViewById(R.id.balance_button);
    View completeLay = oneElem.findViewById(R.id.complete_layout);
    View bottomLine = oneElem.findViewById(R.id.bottom_line);


    // Converts the package's coin amount into messages and call time using the random-advisor
    // costs; the texts below use it.
    NumberOfMessageCall remain = calculateRemainingCallChatValues(true, BackendCalls.getAmountOfSpiritCoinsForPackage(sku));

    // Reads the config's price at build time, so prices must be set before this row is created.
    balance_button_text.setText(config.price);

    // With calls enabled the big text shows messages and call time, otherwise messages only; the
    // message row overrides this below.
    if (Prefs.isCallEnabled()) {
      balance_big_text.setText(String.format(AQContext.getResString(R.string.C9_0_balance_coins_sub_wc_wc), remain.numberOfMessages, remain.timeToCall));
    } else {
      balance_big_text.setText(String.format(AQContext.getResString(R.string.C9_0_balance_coins_sub_wc_no_calls), remain.numberOfMessages));
    }

    balance_small_text.setText(config.spiritCoinText);
    switch (sku) {
      case "bronze":
        tv_bronze_btn = balance_button;
        break;
      case "silver":
        // Silver and platinum get a highlight background, a title-coloured tag and a tag text;
        // other rows keep colour 0, which is fully transparent, and a null tag.
        config.tag = AQApp.getInstance().getString(R.string.C9_0_balance_silver_save);
        config.viewBackgroundColor = AQApp.getInstance().getResources().getColor(R.color.transparent_main_color);
        config.tagColor = AQApp.getInstance().getResources().getColor(R.color.textcolor_title);
        tv_silver_btn = balance_button;
        break;
      case "gold":
        tv_gold_btn = balance_button;
        break;
      case "platinum":
        config.tagColor = AQApp.getInstance().getResources().getColor(R.color.textcolor_title);
        config.viewBackgroundColor = AQApp.getInstance().getResources().getColor(R.color.transparent_main_color);
        config.tag = AQApp.getInstance().getString(R.string.C9_0_balance_platinum_save);
        tv_platin_btn = balance_button;
        bottomLine.setVisibility(View.INVISIBLE);

        break;
      case "message":
        tv_message_btn = balance_button;
        balance_small_text.setVisibility(View.GONE);
        balance_big_text.setText(R.string.C9_0_balance_one_message);
        // The message row hides its coin subtext, so its buy button's top margin is removed.
        FrameLayout btn_lay = (FrameLayout) oneElem.findViewById(R.id.buy_button_layout);
        FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) btn_lay.getLayoutParams();
        par.topMargin = 0;
        btn_lay.setLayoutParams(par);


        break;
    }
    // A row without a tag text hides its label but keeps its space (INVISIBLE).
    if (TextUtils.isEmpty(config.tag)) {
      balance_label.setVisibility(View.INVISIBLE);
    } else {
      balance_label.setText(config.tag);
      balance_label.setBackgroundColor(config.tagColor);
    }

    balance_label.setBackgroundColor(config.tagColor);
    completeLay.setBackgroundColor(config.viewBackgroundColor);
    ViewUtils.setFonts(oneElem);

    return oneElem;
  }


  private void setupViews() {
    // Swallows the first LOADING_PROCESSES calls; every later call passes through and builds.
    if (mLoadingsOnProgress > 0) {
      mLoadingsOnProgress--;
      return;
    } else {
      stopPauseHandler();
    }

    if (getView() != null) {

      // Load the package coin inforamation
      setPackageCoins();

      showLoading(false);

      // load prices out of the Preference files
      setPricesFromSavedPreferences();

      createViews();


      // Check, if the payment class has been loaded proberly.
      if (mPaymentHelper == null) {

        ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
        executeCommand(9999, null);

      } else {

        // check if the payment helper is currently handling an other purchase.
        if (mPaymentHelper.getAsyncInProgress()) {
          ViewUtils.showToast(getActivity(), R.string.C9_0_balance_progressing_previous_purchase);
          executeCommand(9999, null);
        }
        tv_coinStatus.setVisibility(View.VISIBLE);

        // Anonymous users see no balance. For others, a negative cached credit count is treated as
        // a failed load.
        if (AQContext.getProfile().isAnonymous()) {
          tv_coinStatus.setVisibility(View.INVISIBLE);
        } else {
          int credits = AQContext.getProfile().getCredits_cached();
          if (credits < 0) {
            ViewUtils.showToast(getActivity(), R.string.C9_0_balance_error_init_failed);
            executeCommand(9999, null);
          } else {
            tv_coinStatus.setText(String.format(AQContext.getResString(R.string.C9_0_balance_actual_coins), credits));
          }
        }
        tv_coinStatus.setPaintFlags(Paint.ANTI_ALIAS_FLAG);


        // Set the Buttons to buy the different packages
        tv_silver_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            Track.sendEventAdjust("tap_buy_silver", "Button Click");


            Track.sendEvent("button", "buy credits (package silver)");
            // Each buy button tracks the tap, then passes its SKU through the account checks
            // before any purchase starts.
            addCredistsAndCheckAcc("silver");
          }
        });
        tv_message_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Track.sendEvent("button", "buy credits (package message)");
            Track.sendEventAdjust("tap_buy_message", "Button Click");
            addCredistsAndCheckAcc("message");
          }
        });
        tv_gold_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Track.sendEvent("button", "buy credits (package gold)");
            Track.sendEventAdjust("tap_buy_gold", "Button Click");
            addCredistsAndCheckAcc("gold");
          }
        });
        tv_platin_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Track.sendEvent("button", "buy credits (package platinum)");
            Track.sendEventAdjust("tap_buy_platin", "Button Click");

            addCredistsAndCheckAcc("platinum");
          }
        });
        tv_bronze_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Track.sendEventAdjust("tap_buy_bronze", "Button Click");
            Track.sendEvent("button", "buy credits (package bronze)");
            addCredistsAndCheckAcc("bronze");

          }
        });

        // setup the credit history button
        if (!AQContext.getProfile().isAnonymous()) {
          tv_credit_history.setVisibility(View.VISIBLE);
          tv_credit_history.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
          tv_credit_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showFragment(CreditHistoryFragment.class, null);
            }
          });
        } else {
          tv_credit_history.setVisibility(View.GONE);
        }

        // The subheader describes what the current balance buys; exactly one message selects the
        // singular strings, which omit the message count.
        NumberOfMessageCall compl = calculateRemainingCallChatValues(true, AQContext.getProfile().getCredits_cached());
        if (Integer.parseInt(compl.numberOfMessages) == 1) {
          if (Prefs.isCallEnabled()) {
            sub_header.setText(String.format(AQContext.getResString(R.string.C9_0_balance_actual_coins_subtext_wc_singular), compl.timeToCall));
          } else {
            sub_header.setText(R.string.C9_0_balance_actual_coins_subtext_singular_no_call);

          }
        } else {
          if (Prefs.isCallEnabled()) {
            sub_header.setText(String.format(AQContext.getResString(R.string.C9_0_balance_actual_coins_subtext_wc_wc), compl.numberOfMessages, compl.timeToCall));
          } else {
            sub_header.setText(String.format(AQContext.getResString(R.string.C9_0_balance_actual_coins_subtext_wc_no_call), compl.numberOfMessages));

          }

        }
        // If every thing is fine, the system is up running.
        showLoading(false);
      }
    }
  }

  /**
   * Here is the payment process initialized.
   *
   * @param selectedSku - the package SKU
   */
  public void buySpiritCoinsViaPlayStore(String selectedSku) {


    // check if the payment has been loaded successfully
    if (mPaymentInitalized) {

      // check if the payment helper handles currently an other purchase
      if (!mPaymentHelper.getAsyncInProgress()) {
        try {
          // Launch the payment flow

          mPaymentHelper.launchPurchaseFlow(getActivity(), selectedSku, REQUEST_CODE_PAYMENT, setPayLoad(selectedSku));
          // Stored only after launchPurchaseFlow returns; if it throws, the previous SKU stays and
          // the previous-purchase toast is shown.
          mRequestedPackageSKU = selectedSku;


        } catch (Exception e) {
          ViewUtils.showToast(getActivity(), R.string.C9_0_balance_progressing_previous_purchase);
        }
      } else {
        ViewUtils.showToast(getActivity(), R.string.C9_0_payment_error_not_playstore_account);
      }
    } else {
      ViewUtils.showToast(getActivity(), R.string.C9_0_payment_error_not_playstore_account);
    }

  }

  @Override
  public void onDestroy() {
    // Nulling the helper after dispose is why the price worker reads the field into a local before
    // use.
    super.onDestroy();
    if (mPaymentHelper != null) {
      mPaymentHelper.dispose();
    }
    mPaymentHelper = null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded only after setup succeeded, so the helper is never asked to handle
    // them before it is ready.
    if (mPaymentInitalized)
      mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
  }

  private void showLoading(boolean load) {
    // Assumes the view exists; setupViews and onViewCreated call this only while getView() is
    // non-null.
    View comp = getView().findViewById(R.id.balance_complete_layout);
    View prog = getView().findViewById(R.id.balance_progress);
    if (load) {
      comp.setVisibility(View.GONE);
      prog.setVisibility(View.VISIBLE);
    } else {
      comp.setVisibility(View.VISIBLE);
      prog.setVisibility(View.GONE);
    }
  }


  @Override
  public void setArguments(Bundle args) {
    super.setArguments(args);
  }

  @Override
  public boolean onBackPressed() {
    boolean handled = true;
    Bundle args = getArguments();


    // getInt returns 0 when the key is absent. When it is 1, this screen is removed from the back
    // stack and the call-search screen opens with the same arguments; otherwise the base class
    // decides.
    if (args != null && args.getInt("callSearchExtras") == 1) {
      removeLastScreenFromBackstack();
      showFragment(CallSearchingFrag.class, args);


    } else {

      handled = super.onBackPressed();
    }

    return handled;
  }


  /**
   * Check, if the User has all required inforamtions to buy a package.
   * This means then account information, address information. Otherwise, it returns false.
   *
   * @return true if buy process can be started. False else.
   */
  private boolean addCredistsAndCheckAcc(String SKU) {
    boolean added = false;
    // Anonymous users run command 5004 with the chosen SKU under ARG_START_DIRECTLY_BUY_SKU. Users
    // missing payment account data are sent to CompleteRegister. Only the remaining users start
    // the store purchase, the only case that returns true.
    if (AQContext.getProfile().isAnonymous()) {
      Bundle args = new Bundle();
      args.putString(ARG_START_DIRECTLY_BUY_SKU, SKU);
      executeCommand(5004, args);

    } else if (!AQContext.getProfile().hasAllAccountInformationForPaymentSet()) {
      showFragment(CompleteRegister.class, null);
    } else {
      buySpiritCoinsViaPlayStore(SKU);
      added = true;
    }
    return added;
  }


  @Override
  public String getTitle() {
    return AQContext.getResString(R.string.C9_0_balance);
  }


  /**
   * Display data for one package row; colours default to 0 and texts to null until filled.
   */
  private class PaymentElementConfig {
    int viewBackgroundColor;
    String price;
    String spiritCoinText;
    String tag;
    int tagColor;

  }

  /**
   * Defaults apply when inventory parsing fails in getPriceAndCountry.
   */
  private class PriceCountryPair {
    public int cents = 0;
    public String country = "EUR";
  }

  private class NumberOfMessageCall {
    public String numberOfMessages;
    public String timeToCall;

    /**
     * Counts are stored as text for format strings; the call time is rounded to whole units, e.g.
     * 3.5 becomes "4".
     */
    private NumberOfMessageCall(int numberOfMessages, float timeToCall) {
      this.numberOfMessages = String.valueOf(numberOfMessages);
      this.timeToCall = String.format("%.0f", timeToCall);
    }
  }

  /**
   * Messages use integer division, calls use float division. For example, 110 coins with a chat
   * cost of 20 and a call cost of 30 give "5" messages and "4" for 3.67. A chat cost of 0 makes
   * the integer division throw ArithmeticException. Every caller shown passes random as true.
   */
  private NumberOfMessageCall calculateRemainingCallChatValues(boolean random, int availableCoind) {
    int costsForCall;
    int costsForOneMessage;
    if (random) {
      costsForCall = BackendCalls.getCostsFor1CallRandom();
      costsForOneMessage = BackendCalls.getCostsFor1ChatRandom();
    } else {
      costsForCall = BackendCalls.getCostsFor1CallDedicated();
      costsForOneMessage = BackendCalls.getCostsFor1ChatDedicated();
    }
    return new NumberOfMessageCall(availableCoind / costsForOneMessage, (float) availableCoind / costsForCall);
  }
}
