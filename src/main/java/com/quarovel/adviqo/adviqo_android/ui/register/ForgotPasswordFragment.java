/*
 * Asks for an e-mail address and sends a password reset request for it through ParseUser.
 * onViewCreated wires the address field, the validity checkbox and the two buttons. A text watcher
 * reruns validateField after each edit, and validateField uses isFilled's pattern check to set the
 * checkbox. OK trims and lowercases the address and starts the background request. mPwRequested
 * blocks further requests until the callback reports a failure. Cancel and a successful request
 * are both handed to the hosting screen through executeCommand with RegisterActivity commands.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.Locale;

public class ForgotPasswordFragment extends BasicFragment {
    private EditText et_mail = null;
    /**
     * Set when a request is sent and cleared only when it fails, so after a success later taps on
     * OK send nothing while this fragment instance lives.
     */
    private boolean mPwRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // Now all information are loaded  do some post processing
        View v = getView();
        if (v != null) {
            TextView bOk = (TextView) getView().findViewById(R.id.forgot_pw_btn_ok);
            TextView bCancel = (TextView) getView().findViewById(R.id.forgot_pw_btn_cancel);

            et_mail = (EditText) getView().findViewById(R.id.forgot_pw_email_et);
            // The checkbox is used only as a status mark: hidden while the field is empty, checked
            // for a valid address, unchecked otherwise.
            final CheckBox validImage = (CheckBox) getView().findViewById(R.id.iv_phone_validation_image);

            et_mail.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    validateField(validImage);
                }
            });

            // Runs once at setup so the mark matches any text already in the field before the
            // first edit.
            validateField(validImage);

            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeCommand(RegisterActivity.COMMAND_GO_BACK, null);
                }
            });
            bOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation runs on the raw text; only after it passes is the address trimmed
                    // and lowercased for the request.
                    if (!isFilled()) {
                        ViewUtils.showToast(getActivity(), R.string.A7_0_toast_forgot_pw_mail_not_correct);
                    } else {
                        final String mail = et_mail.getText().toString().trim();

                        if (!mPwRequested) {
                            mPwRequested = true;
                            // Send a request for the mail
                            ParseUser.requestPasswordResetInBackground(mail.toLowerCase(Locale.ROOT), new RequestPasswordResetCallback() {

                                @Override
                                public void done(ParseException e) {
                                    // Any ParseException, whatever its cause, shows the "not
                                    // found" toast and clears mPwRequested so the user can try
                                    // again.
                                    if (e == null) {
                                        executeCommand(RegisterActivity.COMMAND_OPEN_DIALOG_PASSWORD_SEND, null);
                                    } else {
                                        ViewUtils.showToast(getActivity(), R.string.A7_0_toast_forgot_pw_mail_not_found);
                                        mPwRequested = false;
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();

    }

    @Override
    public ActionbarStyle getActionbarStyle() {
        return new ActionbarStyle(false, null, R.string.A2_0_register_header_forot_pw, 0, 0);
    }


    /**
     * There are three states: a valid address shows the mark checked, an empty field hides it but
     * keeps its space, and any other text such as "abc" shows it unchecked.
     */
    private void validateField(CheckBox validImage) {
        if (isFilled()) {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(true);
        } else {
            String mail = et_mail.getText().toString();

            if (TextUtils.isEmpty(mail)) {
                validImage.setVisibility(View.INVISIBLE);
            } else {
                validImage.setVisibility(View.VISIBLE);
                validImage.setChecked(false);
            }
        }

    }

    /**
     * Returns true only when the text is non-empty and the whole of it matches
     * Patterns.EMAIL_ADDRESS; surrounding spaces are not removed before the match.
     */
    private boolean isFilled() {
        // test if we have a mail adress
        String mail = et_mail.getText().toString();
        // also test the mail address format
        return !(mail == null || mail.length() < 1 || !Patterns.EMAIL_ADDRESS.matcher(et_mail.getText()).matches());
    }
}
