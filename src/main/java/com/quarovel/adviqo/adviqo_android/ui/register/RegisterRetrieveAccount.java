/*
 * Lets a user recover an existing account by logging in with an old phone number (country spinner
 * plus digits) and a password, with an optional new number to move the account to. onStart and
 * onStop swap the window's soft-input mode, and onViewCreated wires the views. It also fills both
 * country spinners from Country.loadCountries and attaches listeners that re-run per-field
 * validators, which drive CheckBox indicators. On OK it logs in through Parse with the old number,
 * sets phoneVerified to false, saves the user, then passes a Bundle with phone and password to the
 * host through executeCommand(COMMAND_OPEN_REGISTER2). switchOldPhone expands or collapses the
 * new-number section, and that state decides whether the new number or the old one is sent on.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.AQApp;
import com.quarovel.adviqo.adviqo_android.model.Country;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.ArrayList;

public class RegisterRetrieveAccount extends BasicFragment
{

    /**
     * Soft-input mode captured in onStart and restored in onStop, so the resize mode holds only
     * while this fragment is started.
     */
    private int             mOriginalInputMode;
    private EditText        et_phone_old    = null;
    private Spinner         s_phone_code_old= null;
    private EditText        et_phone_new    = null;
    private Spinner         s_phone_code_new= null;

    private EditText        et_pw           = null;

    private LinearLayout    ll_switch       = null;
    private ImageButton     ib_switch       = null;
    private TextView        tv_switch       = null;
    private TextView        tv_old_phone    = null;

    /**
     * Null until the switcher is first tapped, because switchOldPhone is the only place it is
     * assigned; allRequiredFieldsForChange treats null as collapsed, so the new number is ignored
     * until the section has been opened.
     */
    private LinearLayout    mChangePWLayout = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_register_retreive, container, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Restores the value read in onStart, which must have run first for mOriginalInputMode to
        // hold the window's real mode.
        getActivity().getWindow().setSoftInputMode(mOriginalInputMode);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Read before overwriting, otherwise onStop would have nothing to restore.
        mOriginalInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(final Bundle savedInstanceState)
    {

        if (getView() != null)
        {
            // Shows the form, hides the progress view and makes OK clickable; showLoading
            // dereferences getView(), so it has to stay inside this null check.
            showLoading(false);




            final TextView bOk = (TextView) getView().findViewById(R.id.retreive_btn_ok);

            tv_old_phone = ((TextView) getView().findViewById(R.id.retreive_tv_old_phone));
            tv_switch = ((TextView) getView().findViewById(R.id.retrieve_switcher_text));
            final TextView bCancel = (TextView) getView().findViewById(R.id.retreive_btn_cancel);
            ll_switch = ((LinearLayout) getView().findViewById(R.id.retreive_optional_new_phone));
            ib_switch = ((ImageButton) getView().findViewById(R.id.retreive_old_phone_switcher));

            final TextView bForgotPW = (TextView) getView().findViewById(R.id.retreive_btn_forgot_pw);
            // setPaintFlags replaces every flag, so anti-aliasing is set again along with the
            // underline.
            bForgotPW.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);

            et_phone_new = (EditText) getView().findViewById(R.id.retreive_et_phone_new);
            s_phone_code_new = (Spinner) getView().findViewById(R.id.retreive_spinnner_phone_new);
            et_phone_old = (EditText) getView().findViewById(R.id.retreive_et_phone_old);
            s_phone_code_old = (Spinner) getView().findViewById(R.id.retreive_spinnner_phone_old);

            et_pw = (EditText) getView().findViewById(R.id.retreive_pw1);

            // The listener may run after the rest of this method, and until it does both spinners
            // have no adapter. getSelectedItemId is then below 1, so getSavablePhoneNumber returns
            // null and both phone validators report invalid.
            Country.loadCountries(new Country.CountriesLoadedListener()
            {
                @Override
                public void onLoaded(final ArrayList<Country> countries)
                {

                    // One adapter instance backs both spinners, and each starts on the adapter's
                    // default position.
                    final CountrySpinneradapter dataAdapter = new CountrySpinneradapter(getActivity(), countries);
                    s_phone_code_new.setAdapter(dataAdapter);
                    s_phone_code_new.setSelection(dataAdapter.geDefaultSelctionID());

                    s_phone_code_old.setAdapter(dataAdapter);
                    s_phone_code_old.setSelection(dataAdapter.geDefaultSelctionID());

                    // Only the new-number field is prefilled from the SIM. If this runs after the
                    // watcher below is attached, setText triggers validation; if it runs earlier,
                    // the explicit validateNewPhone call further down covers it.
                    et_phone_new.setText(Utils.getSimPhonenumber(getActivity(), countries));
                }
            });

            // Starts with the collapsed label, matching the state switchOldPhone treats as not
            // VISIBLE.
            tv_switch.setText(Html.fromHtml(AQContext.getResString(R.string.A6_0_retrieve_switch_closed_html)));

            final CheckBox validImage = (CheckBox) getView().findViewById(R.id.iv_phone_validation_image);
            final CheckBox validImageNewPhone = (CheckBox) getView().findViewById(R.id.iv_new_phone_validation_image);
            final CheckBox validImagePW = (CheckBox) getView().findViewById(R.id.iv_pw_validation_image);

            // Re-validates when the country changes, because the stored number is built from the
            // selected country plus the typed digits.
            s_phone_code_old.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id)
                {
                    validateOldPhone(validImage);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView)
                {
                    validateOldPhone(validImage);
                }
            });

            et_phone_old.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
                {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
                {
                    // An empty field uses the small style and restores the hint colour; once text
                    // exists it switches to the medium style and clears the padding that the style
                    // application leaves.
                    if (charSequence.length() == 0)
                    {
                        et_phone_old.setTextAppearance(getActivity(), R.style.AQ_Text_EditText_Small);
                        et_phone_old.setHintTextColor(getResources().getColor(R.color.textcolor_edittext_hint));

                    }
                    else
                    {
                        et_phone_old.setTextAppearance(getActivity(), R.style.AQ_Text_EditText_Medium);
                        et_phone_old.setPadding(0,0,0,0);
                    }
                }

                @Override
                public void afterTextChanged(final Editable editable)
                {
                    // Runs after every edit, so the indicator tracks each keystroke.
                    validateOldPhone(validImage);
                }
            });
            // Sets the indicator for whatever the field holds when the view is created; with an
            // empty field it stays hidden.
            validateOldPhone(validImage);

            // New Phone
            s_phone_code_new.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id)
                {
                    // Same reason as for the old number: the country is part of the composed
                    // number.
                    validateNewPhone(validImageNewPhone);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView)
                {
                    validateNewPhone(validImageNewPhone);
                }
            });

            et_phone_new.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
                {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
                {
                    if (charSequence.length() == 0)
                    {
                        et_phone_new.setTextAppearance(getActivity(), R.style.AQ_Text_EditText_Small);
                        et_phone_new.setHintTextColor(getResources().getColor(R.color.textcolor_edittext_hint));

                    }
                    else
                    {
                        // The filled new-number field uses AQ_Text_EditText, while the filled
                        // old-number field uses the medium variant.
                        et_phone_new.setTextAppearance(getActivity(), R.style.AQ_Text_EditText);
                        et_phone_new.setPadding(0,0,0,0);
                    }
                }

                @Override
                public void afterTextChanged(final Editable editable)
                {
                    validateNewPhone(validImageNewPhone);
                }
            });
            validateNewPhone(validImageNewPhone);

            et_phone_new.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        // Trims on focus loss; setText fires the text watcher, so the indicator is
                        // re-evaluated for the trimmed value.
                        et_phone_new.setText(et_phone_new.getText().toString().trim());
                    }
                }
            });

            et_phone_old.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        // Same trimming for the old number, which also re-runs validateOldPhone
                        // through its watcher.
                        et_phone_old.setText(et_phone_old.getText().toString().trim());
                    }
                }
            });

            // PW

            et_pw.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
                {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
                {}

                @Override
                public void afterTextChanged(final Editable editable)
                {
                    // The indicator reflects Utils.isPasswordFullfilMinRequirements, but
                    // submission only needs a non-empty password (see
                    // allRequiredFieldsForRetreiveFilled), so a failing indicator does not block
                    // OK.
                    validatePW(validImagePW);
                }
            });

            validatePW(validImagePW);

            // PW ENDE


            bCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Cancel leaves the decision of where to go back to the host activity.
                    executeCommand(RegisterActivity.COMMAND_GO_BACK, null);
                }
            });


            bOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Send Submit

                    if (!allRequiredFieldsForRetreiveFilled())
                    {
                        // Returns before showLoading, so the button stays enabled and the form
                        // stays visible.
                        ViewUtils.showToast(getActivity(), R.string.A6_0_toast_retrieve_acc_not_all_fields_filled);
                        return;
                    }

                    // Disables OK while the login is pending; only the failure branch below turns
                    // loading off again, and the success path navigates away while it is still
                    // shown.
                    showLoading(true);

                    // The login uses the old number; the check above guarantees a non-null number
                    // and a password of at least one character, so login's early returns are not
                    // taken and the callback will run.
                    login(getSavablePhoneNumber(false), et_pw.getText().toString(), new LogInCallback()
                    {
                        @Override
                        public void done(final ParseUser parseUser, final ParseException e)
                        {
                            if ((e == null) && (parseUser != null))
                            {
                                // Marks the logged-in user's phone as unverified and saves in the
                                // background before moving on.
                                parseUser.put("phoneVerified", false);
                                parseUser.saveInBackground(new SaveCallback()
                                {
                                    @Override
                                    public void done(final ParseException e)
                                    {
                                        // This runs whatever the save outcome, since the
                                        // callback's exception is not inspected; it starts from
                                        // the old number.
                                        String phoneNumber = getSavablePhoneNumber(false);

                                        AQApp.getInstance().updateInstallation();
                                        final Bundle args = new Bundle();
                                        // Example: with the section expanded, a country selected
                                        // and "0151234" typed, the args carry change_number=true
                                        // and the composed new number. With the section collapsed
                                        // or fewer than 5 characters typed, they carry
                                        // new_account=true and the old number.
                                        if(allRequiredFieldsForChange())
                                        {
                                            phoneNumber = getSavablePhoneNumber(true);
                                            args.putBoolean("change_number",true);
                                        }
                                        else
                                        {
                                            args.putBoolean("new_account",true);
                                        }
                                        // The password is trimmed here, whereas the login above
                                        // used the untrimmed text.
                                        args.putString("password",et_pw.getText().toString().trim());
                                        args.putString("phone",phoneNumber);
                                        AQContext.getProfile().setShowTryForFree(false);
                                        executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER2, args);
                                    }
                                });

                            }
                            else
                            {
                                e.printStackTrace();
                                ViewUtils.showToast(getActivity(), R.string.A6_0_toast_login_failed);
                                // Re-enables OK and shows the form again so the user can retry.
                                showLoading(false);
                            }
                        }
                    });
                }
            });
            bForgotPW.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Forgot-password handling is delegated to the host through a command.
                    executeCommand(RegisterActivity.COMMAND_OPEN_FORGOT_PW, null);

                }
            });

            // One listener is shared by the row, the label and the arrow, so tapping any of them
            // toggles the same section.
            final View.OnClickListener switcherListener = new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    switchOldPhone();
                }
            };
            ll_switch.setOnClickListener(switcherListener);
            tv_switch.setOnClickListener(switcherListener);
            ib_switch.setOnClickListener(switcherListener);

            final TextView contUs = (TextView) getView().findViewById(R.id.retrieve_contact_us);
            // The contact text comes from an HTML string resource and is rendered with its markup.
            contUs.setText(Html.fromHtml(AQContext.getResString(R.string.A6_0_retrieve_contact_text_html)));
            contUs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Builds a mailto intent addressed to a string resource, with a subject
                    // formatted with the app name.
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AQContext
                            .getResString(R.string.A6_0_lma_mail)));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            AQContext.getResStringWC(R.string.A6_0_mail_prefilled_email_subject_wc, R.string.app_name));

                    // A chooser lets the user pick the mail app, titled with another
                    // app-name-formatted resource.
                    startActivity(Intent.createChooser(emailIntent, AQContext.getResStringWC(R
                            .string.A6_0_mail_dialog_title_wc, R.string.app_name)));

                }
            });

        }

    }


    /**
     * Three states: a valid number shows a checked box; an empty field hides the box without
     * touching its checked state; any other text shows an unchecked box.
     */
    private void validateOldPhone(final CheckBox validImage)
    {
        if(isOldPhoneValid())
        {
            validImage.setChecked(true);
            validImage.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(et_phone_old.getText()))
        {
            validImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            validImage.setChecked(false);
            validImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ActionbarStyle getActionbarStyle()
    {
        // The action bar for this screen uses the retrieve-account header string.
        return new ActionbarStyle(false, null, R.string.A2_0_register_header_retreive, 0, 0);
    }

    /**
     * Same three-state indicator logic as validateOldPhone, applied to the new number.
     */
    private void validateNewPhone(final CheckBox validImage)
    {
        if(isNewPhoneValid())
        {
            validImage.setChecked(true);
            validImage.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(et_phone_new.getText()))
        {
            validImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            validImage.setChecked(false);
            validImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same three states, using the shared password minimum-requirements check instead of phone
     * validation.
     */
    private void validatePW(final CheckBox validImage)
    {
        if(Utils.isPasswordFullfilMinRequirements(et_pw.getText().toString()))
        {
            validImage.setChecked(true);
            validImage.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(et_pw.getText()))
        {
            validImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            validImage.setChecked(false);
            validImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The layout is looked up on every toggle and cached in mChangePWLayout for
     * allRequiredFieldsForChange. VISIBLE collapses it, with the arrow at 90 degrees and
     * old-number wording restored. Any other visibility, GONE or INVISIBLE, expands it, with the
     * arrow at 270 degrees and the labels and hint switched to "old phone" texts.
     */
    private void switchOldPhone()
    {
        mChangePWLayout = (LinearLayout) getView().findViewById(R.id.retreive_layout_new_phone);
        switch (mChangePWLayout.getVisibility())
        {
            case View.VISIBLE:
                mChangePWLayout.setVisibility(View.GONE);
                ib_switch.setRotation(90.0f);
                tv_switch.setText(Html.fromHtml(AQContext.getResString(R.string.A6_0_retrieve_switch_closed_html)));
                tv_old_phone.setText(R.string.A6_0_retreive_phone_number_txt);
                et_phone_old.setHint(R.string.A2_0_register_hint_phone);
                break;
            default:
                mChangePWLayout.setVisibility(View.VISIBLE);
                ib_switch.setRotation(270.0f);
                tv_switch.setText(R.string.A6_0_retrieve_switch_open);
                tv_old_phone.setText(R.string.A6_0_retreive_phone_number_txt_old);
                et_phone_old.setHint(R.string.A6_0_retreive_hint_phone_old);
                break;
        }
    }

    private boolean allRequiredFieldsForChange()
    {
        // Needs all of the following: the section expanded, a composable new number, at least 5
        // raw characters, and a country id of at least 1. "1234" fails and "12345" passes. Unlike
        // isNewPhoneValid, it does not call Utils.isCorrectPhoneNumber.
        return (mChangePWLayout != null && mChangePWLayout.getVisibility() ==
                View.VISIBLE) &&
                getSavablePhoneNumber(true) != null
                &&
                (et_phone_new.getText().length() >= 5)
                && s_phone_code_new.getSelectedItemId() >= 1;
    }
    private boolean isOldPhoneValid()
    {
        // The composition and field checks run first; only if they pass is the composed number
        // checked with Utils.isCorrectPhoneNumber, otherwise the result is false.
        // getSavablePhoneNumber(false) is evaluated twice.
        return (getSavablePhoneNumber(false) != null
                &&
                (et_phone_old.getText().length() >= 1)
                && s_phone_code_old.getSelectedItemId() >= 1) ? Utils.isCorrectPhoneNumber(getSavablePhoneNumber(false)) : false;
    }
    private boolean isNewPhoneValid()
    {
        // Mirrors isOldPhoneValid for the new-number field and spinner.
        return (getSavablePhoneNumber(true) != null
                &&
                (et_phone_new.getText().length() >= 1)
                && s_phone_code_new.getSelectedItemId() >= 1) ? Utils.isCorrectPhoneNumber(getSavablePhoneNumber(true)) : false;
    }

    /**
     * Gate for the OK button: the old number must pass full validation, but any non-empty password
     * is accepted.
     */
    private boolean allRequiredFieldsForRetreiveFilled()
    {
        return isOldPhoneValid()
                &&
                et_pw.getText().length() >= 1;
    }


    // Other

    private String getSavablePhoneNumber(final boolean newPhone)
    {
        // Returns null when the chosen spinner's selected id is below 1 (including no adapter
        // yet), or when the trimmed text is empty. Otherwise it hands the selected item, cast to
        // PhoneCountry, and the trimmed text to Utils.getSavablePhoneNumber. The spinner's items
        // must therefore be PhoneCountry instances.
        String phone_text;

        PhoneCountry pc =null;

        if(newPhone)
        {
            phone_text = et_phone_new.getText().toString().trim();
            if (s_phone_code_new.getSelectedItemId() < 1)
            {
                return null;
            }
             pc = (PhoneCountry) s_phone_code_new.getSelectedItem();

        }
        else
        {
            phone_text = et_phone_old.getText().toString().trim();
            if (s_phone_code_old.getSelectedItemId() < 1)
            {
                return null;
            }
            pc = (PhoneCountry) s_phone_code_old.getSelectedItem();

        }



        String phone = null;

        // An empty field yields null rather than a number made of only a country code.
        if (phone_text.length() >= 1)
        {
            phone = Utils.getSavablePhoneNumber(pc, phone_text);
        }

        return phone;
    }


    private void login(String username, String password, LogInCallback callback)
    {

        // Returns without calling the callback on an empty username or password; callers must
        // ensure both are set or their loading state is never cleared.
        if (password == null || password.length() < 1) return;

        if (TextUtils.isEmpty(username)) return;
        if (TextUtils.isEmpty(password)) return;

        // Asynchronous: the callback receives either a user or an exception once Parse answers.
        ParseUser.logInInBackground(username, password, callback);
    }

    private void showLoading(final boolean load)
    {
        // Toggles between the progress view and the form, and blocks OK clicks while loading; it
        // needs the fragment's view to exist.
        final View complete = getView().findViewById(R.id.retreive_complete);
        final View prog = getView().findViewById(R.id.retreive_progress);
        final View ok = getView().findViewById(R.id.retreive_btn_ok);
        if (load)
        {
            prog.setVisibility(View.VISIBLE);
            complete.setVisibility(View.GONE);
            ok.setClickable(false);
        }
        else
        {
            ok.setClickable(true);
            prog.setVisibility(View.GONE);
            complete.setVisibility(View.VISIBLE);
        }
    }

}
