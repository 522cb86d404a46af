/*
 * Shows the first registration screen, where the user picks a country code from a spinner and
 * types a phone number, then sends them on to the next registration step. The country list comes
 * from Country.loadCountries, whose listener fills the spinner, attaches the text and selection
 * listeners and prefills the number from the SIM. Each edit or selection reruns validateOldPhone,
 * which sets a check box from allRequiredFieldsForregisterFilled. On OK, checkAccountExists asks
 * Parse Cloud on a worker thread whether the number is taken and posts a code back through a
 * Handler, whose callback either issues the next RegisterActivity command or re-enables the
 * button. Fragment arguments can hide the later button or relabel OK.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.Country;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Navigation is delegated to the hosting activity through executeCommand with RegisterActivity
 * command constants; this class only decides which command to send and when.
 */
public class Register1FragmentNEW extends BasicFragment {

    /**
     * Opened with an ACTION_VIEW intent when the terms label is tapped, so any installed browser
     * handles it.
     */
    private static final String TERMS_AND_COND = "http://www.app-site.example/general-terms-conditions/";
    private static final String PRIVACY_POL = "http://www.app-site.example/data-protection/";

    /**
     * Both input fields stay null until onViewCreated finds them, so every helper that reads them
     * must run after that point.
     */
    private EditText et_phone = null;
    private Spinner s_phone_code = null;
    /**
     * Boolean argument; when true, the "decide later" button is removed from the layout.
     */
    public static final String ARG_BACK_BUTTON_DESIGN = "back_button_design";
    /**
     * Boolean argument; when true, the OK button gets the re-register label instead of its default
     * text.
     */
    public static final String ARG_RE_REGISTER_DESIGN = "re_register_design";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot returns the inflated tree unattached; the fragment
        // framework adds it to the container itself.
        return inflater.inflate(com.quarovel.adviqo.adviqo_android.R.layout.fragment_register1_new, container, false);
    }


    /**
     * Everything is wired here only if the view exists, because each lookup and every listener
     * depends on getView().
     */
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        if (getView() != null) {
            final TextView bOk = (TextView) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register_btn_ok);
            final TextView bLater = (TextView) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register_btn_later);
            TextView bRetreive = (TextView) getView().findViewById(R.id.register_btn_retreive_acc);
            TextView termsOC = (TextView) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register1_toc);
            TextView privacyPol = (TextView) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register1_privacy);
            // This looks up register1_privacy, the same view as privacyPol, and sets a text that
            // the privacy text below then overwrites.
            TextView tAndC = (TextView) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register1_privacy);
            tAndC.setText(AQContext.getResStringWC(com.quarovel.adviqo.adviqo_android.R.string.A2_0_register1_terms_of_cond1_wc, com.quarovel.adviqo.adviqo_android.R.string.app_name));

            et_phone = (EditText) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register1_et_phone);
            s_phone_code = (Spinner) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register1_spinnner_phone);
            final CheckBox validImage = (CheckBox) getView().findViewById(R.id.iv_phone_validation_image);

            termsOC.setText(AQContext.getResStringAsHTML(com.quarovel.adviqo.adviqo_android.R.string.A2_0_register1_terms_of_cond2));
            privacyPol.setText(AQContext.getResStringAsHTML(com.quarovel.adviqo.adviqo_android.R.string.A2_0_register1_privacy));
            bRetreive.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            // The spinner setup runs first so its listener can attach the watchers, then
            // validateOldPhone sets the check box from whatever the fields hold right now.
            setupPhoneSpinner(validImage);
            validateOldPhone(validImage);

            // Open terms and conditions in the browser
            termsOC.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_AND_COND));
                    startActivity(browserIntent);

                }
            });

            // Open privacy policy in the browser
            privacyPol.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POL));
                    startActivity(browserIntent);

                }
            });

            // The OK button runs a local check first and only contacts the server when the number
            // passes Utils.isCorrectPhoneNumber.
            bOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (!allRequiredFieldsForregisterFilled()) {
                        ViewUtils.showToast(getActivity(), R.string.A2_0_toast_reg1_phone_required);
                    } else {
                        // Disables the OK button until the callback clears progress, so only one
                        // account check runs at a time. The code 0/2 path leaves progress on after
                        // COMMAND_OPEN_REGISTER2.
                        setShowProgress(true);
                        checkAccountExists(getSavablePhoneNumber(), new Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {
                                // Code 0 means the username is free and code 2 means the check
                                // threw a ParseException; both continue to the second step, so a
                                // failed lookup does not block the user.
                                if (msg.what == 0 || msg.what == 2) {
                                    ViewUtils.forceKeyboardClose(getActivity());
                                    ViewUtils.closeKeyboard(getActivity(), v);
                                    Bundle arg = new Bundle();
                                    // The second step receives an empty password, and the phone
                                    // number in the same normalized form that was checked on the
                                    // server.
                                    arg.putString("password", "");
                                    arg.putString("phone", getSavablePhoneNumber());
                                    // COMMAND_OPEN_REGISTER2 receives the normalized number from
                                    // getSavablePhoneNumber, while the toast below shows the raw
                                    // trimmed input behind a "0".
                                    executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER2, arg);
                                    String phoneNumber = et_phone.getText().toString().trim();
                                    // The toast text is the resource string, a line break, then
                                    // "0" followed by the trimmed input; for example an input of
                                    // "1701234567" shows "...\n01701234567".
                                    String verificationSmsCodeText = AQContext.getResString(com.quarovel.adviqo.adviqo_android.R.string.A2_0_toast_reg1_send_sms_to_number) + "\n0" + phoneNumber;
                                    ViewUtils.showToast(getActivity(), verificationSmsCodeText);
                                } else if (msg.what == 1) {
                                    try {
                                        ViewUtils.showToast(getActivity(), R.string.A2_0_toast_reg1_username_already_taken);
                                        setShowProgress(false);
                                    } catch (Exception e) {
                                        setShowProgress(false);
                                    }
                                } else {
                                    // Any other code only clears the progress state.
                                    setShowProgress(false);
                                }
                                // Returning true tells the Handler that the message was consumed.
                                return true;
                            }
                        });
                    }
                }
            });

            OnClickListener laterAction = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setShowProgress(true);
                    // "Decide later": progress is shown here and no code in this class hides it
                    // again.
                    executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER_LATER, null);
                }
            };
            bLater.setOnClickListener(laterAction);
            bRetreive.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    executeCommand(RegisterActivity.COMMAND_OPEN_RETREIVE_ACC, null);

                }
            });

            // The later button is made visible by default so that a reused view does not keep an
            // earlier GONE state when no flag asks for it.
            Bundle args = getArguments();

            bLater.setVisibility(View.VISIBLE);
            if (args != null) {

                if (args.getBoolean(ARG_BACK_BUTTON_DESIGN, false))
                    bLater.setVisibility(View.GONE); // remove "decide later" button

                if (args.getBoolean(ARG_RE_REGISTER_DESIGN, false))
                    // set re register design
                    bOk.setText(R.string.A2_0_register1_re_register_btn);
            }

            // Resets the button and spinner to idle after setup, whatever state the layout started
            // in.
            setShowProgress(false);
        }
    }

    /**
     * Initializes the phone spinner
     */
    private void setupPhoneSpinner(final CheckBox validImage) {

        // The activity is captured once so the asynchronous listener below uses the same reference
        // for the adapter and text styling.
        final Activity act = getActivity();

        Country.loadCountries(new Country.CountriesLoadedListener() {

            @Override
            public void onLoaded(final ArrayList<Country> list) {

                // Any change of country reruns validation, because the number's validity depends
                // on the selected country code.
                s_phone_code.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        validateOldPhone(validImage);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        validateOldPhone(validImage);
                    }
                });

                CountrySpinneradapter dataAdapter = new CountrySpinneradapter(act, list);
                // attach the adapter to the spinner
                s_phone_code.setAdapter(dataAdapter);
                // The adapter supplies the index of its default country, so the spinner starts on
                // that entry instead of position 0.
                s_phone_code.setSelection(dataAdapter.geDefaultSelctionID());

                et_phone.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // An empty field gets the small style with the hint color, and a non-empty
                        // one the medium style, so the hint and typed digits differ in size.
                        if (s.length() == 0) {

                            et_phone.setTextAppearance(act, com.quarovel.adviqo.adviqo_android.R.style.AQ_Text_EditText_Small);
                            et_phone.setHintTextColor(getResources().getColor(com.quarovel.adviqo.adviqo_android.R.color.textcolor_edittext_hint));

                        } else {
                            et_phone.setTextAppearance(act, com.quarovel.adviqo.adviqo_android.R.style.AQ_Text_EditText_Medium);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        // Validation runs after every edit, so the check box follows each
                        // keystroke.
                        validateOldPhone(validImage);
                    }
                });

                et_phone.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On losing focus the field is rewritten trimmed; that setText fires
                        // afterTextChanged, which validates again.
                        if (!hasFocus) {
                            et_phone.setText(et_phone.getText().toString().trim());
                        }
                    }
                });

                // Prefilling happens after the watchers are attached, so the SIM number is styled
                // and validated just like typed input.
                et_phone.setText(Utils.getSimPhonenumber(act, list));
            }
        });

    }

    /**
     * Three states: a complete valid number shows a checked box, an empty field hides the box, and
     * any other input shows it unchecked.
     */
    private void validateOldPhone(CheckBox validImage) {

        // For example, a typed number with no country chosen (item id 0) fails this test, so the
        // box shows unchecked.
        if (allRequiredFieldsForregisterFilled()) {
            validImage.setChecked(true);
            validImage.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(et_phone.getText())) {
            validImage.setVisibility(View.INVISIBLE);
        } else {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(false);
        }

    }

    @Override
    public ActionbarStyle getActionbarStyle() {
        return new ActionbarStyle(false, null, com.quarovel.adviqo.adviqo_android.R.string.A2_0_register_header1, 0, 0);
    }

    // ---------------- help functions ------------------

    private boolean allRequiredFieldsForregisterFilled() {

        // A number counts as filled only when it can be normalized, the field is non-empty and the
        // selected spinner item id is at least 1; spinner item id 0 is never accepted.
        if (getSavablePhoneNumber() != null && et_phone.getText().length() >= 1 && s_phone_code.getSelectedItemId() >= 1) {
            return Utils.isCorrectPhoneNumber(getSavablePhoneNumber());
        }
        return false;
    }

    /**
     * Returns null when the trimmed text is empty or the selected item id is below 1; otherwise
     * the selected PhoneCountry and the trimmed text go to Utils.getSavablePhoneNumber.
     */
    private String getSavablePhoneNumber() {
        String phone_text = et_phone.getText().toString().trim();
        String phone = null;
        if (phone_text.length() >= 1 && s_phone_code.getSelectedItemId() >= 1) {
            // The cast relies on the spinner's adapter holding PhoneCountry items.
            PhoneCountry pc = (PhoneCountry) s_phone_code.getSelectedItem();
            phone = Utils.getSavablePhoneNumber(pc, phone_text);
        }
        return phone;
    }

    /**
     * Must be called while the fragment view exists, because it looks up both views through
     * getView() on every call.
     */
    public void setShowProgress(boolean visible) {
        ProgressBar prog = (ProgressBar) getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register_login_progress);
        View ok_btn = getView().findViewById(com.quarovel.adviqo.adviqo_android.R.id.register_btn_ok);

        if (visible) {
            // Making the button unclickable while a request runs keeps a second tap from starting
            // a parallel account check.
            ok_btn.setClickable(false); // allow only one click (because of threads)
            prog.setVisibility(View.VISIBLE);
        } else {
            ok_btn.setClickable(true);
            prog.setVisibility(View.GONE);
        }

    }

    /**
     * Runs the server calls on a new thread and reports the result as a message code: 1 if the
     * name is taken, 0 if not, 2 on a ParseException.
     */
    private void checkAccountExists(final String phonenumber, final Callback call) {
        // The Handler is built on the calling thread, the main thread when reached from the OK
        // click, so the callback can safely touch views.
        final Handler hand = new Handler(call);

        Thread t1 = new Thread(new Runnable() {

            public void run() {
                try {

                    Map<String, Object> params1 = new HashMap<String, Object>();
                    params1.put("isReader", false);
                    params1.put("username", phonenumber);
                    // Clearing login data comes first, and its failure is only logged, so the
                    // availability check still runs.
                    try {
                        ParseCloud.callFunction("clearLoginData", params1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("username", phonenumber);

                    // The reply is cast to String and parsed; only a case-insensitive "true"
                    // counts as taken, and null or any other text counts as free.
                    boolean result = Boolean.parseBoolean((String) ParseCloud.callFunction("usernameAlreadyTaken", params));

                    if (result) {
                        hand.sendEmptyMessage(1);
                    } else {
                        hand.sendEmptyMessage(0);
                    }
                } catch (ParseException e) {
                    hand.sendEmptyMessage(2);
                    e.printStackTrace();
                }
            }
        });
        t1.start();
    }

}
