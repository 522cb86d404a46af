/*
 * Lets the signed-in user change their password using three fields: the old password, the new one
 * and its repeat. Each field has a checkbox that text watchers refresh on every edit, using the
 * minimum password rules and, for the repeat, a match with the first new field. On continue, the
 * old password is checked by logging in with the current username. Only a successful login leads
 * to saveInProfile, which checks the new pair again and saves it through the profile in the
 * background before going back. While the fragment is started, the window resizes for the soft
 * keyboard, and the earlier mode is restored on stop.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class ChangePasswordFragment extends BasicFragment {
    private static final String TAG = ChangePasswordFragment.class.getSimpleName();

    private EditText et_pw_old, et_pw1, et_pw2;
    private TextView tv_continue, tv_cancel;
    /**
     * Username of the current user, read in onViewCreated and used as the login name when checking
     * the old password.
     */
    private String mPhoneToChangePW = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        tv_continue = (TextView) getView().findViewById(R.id.change_pw_ok_btn);
        tv_cancel = (TextView) getView().findViewById(R.id.change_pw_cancel_btn);
        et_pw_old = (EditText) getView().findViewById(R.id.change_pw_old_pw);
        et_pw1 = (EditText) getView().findViewById(R.id.change_pw_pw1);
        et_pw2 = (EditText) getView().findViewById(R.id.change_pw_pw2);
        final CheckBox iv_val_pw_old = (CheckBox) getView().findViewById(R.id.iv_pw_old_validation_image);
        final CheckBox iv_val_pw1 = (CheckBox) getView().findViewById(R.id.iv_pw_new1_validation_image);
        final CheckBox iv_val_pw2 = (CheckBox) getView().findViewById(R.id.iv_pw_new2_validation_image);

        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login with the typed old password is the only check of that password. A
                // failed login shows a toast and leaves the fields and the profile unchanged.
                ParseUser.logInInBackground(mPhoneToChangePW, et_pw_old.getText().toString(), new
                        LogInCallback() {
                            public void done(ParseUser user, ParseException e) {
                                if (e == null) {
                                    //user has entered the correct "old password"
                                    saveInProfile();
                                } else {
                                    // Login failed. Look at the ParseException to see what happened.
                                    ViewUtils.showToast(getActivity(), R.string.C10_2_change_pw_old_password_not_correct);
                                }
                            }
                        });
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeCommand(MainActivity.COMMAND_GO_BACK, null);
            }
        });

        mPhoneToChangePW = User.getCurrentUser().getUsername();

        // Each watcher rechecks only its own field after every edit. The call made right after
        // registering sets the starting checkbox state for whatever text the field already holds.
        et_pw_old.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePW(iv_val_pw_old, et_pw_old);
            }
        });
        validatePW(iv_val_pw_old, et_pw_old);

        et_pw1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePW(iv_val_pw1, et_pw1);
            }
        });
        validatePW(iv_val_pw1, et_pw1);

        et_pw2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The repeat field uses validatePW2, so its checkbox also needs both new entries
                // to match. Edits to the first new field do not refresh this checkbox.
                validatePW2(iv_val_pw2, et_pw2);
            }
        });

        validatePW(iv_val_pw2, et_pw2);


        // The background resource is decoded and passed to getTransparentBitmap with 48 dp
        // converted to pixels. The resulting drawable becomes the fader's background behind the
        // form.
        ImageView fader = (ImageView) getView().findViewById(R.id.fader);
        Bitmap b = BitmapFactory.decodeResource(AQContext.getContext().getResources(),
                R.drawable.background);

        Drawable fadedBack = Utils.getTransparentBitmap(b, Utils.dpToPx(48), 0, true, 0.3f, 1);
        fader.setBackgroundDrawable(fadedBack);
    }

    /**
     * Three states: visible and checked when the minimum rules pass, hidden when the field is
     * empty, and visible and unchecked otherwise.
     */
    private void validatePW(CheckBox validImage, EditText pwField) {
        if (Utils.isPasswordFullfilMinRequirements(pwField.getText().toString())) {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(true);
        } else if (TextUtils.isEmpty(pwField.getText())) {
            validImage.setVisibility(View.INVISIBLE);
        } else {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(false);
        }
    }

    /**
     * Holds the window's soft input mode saved in onStart so onStop can restore it. It is 0 until
     * onStart has run.
     */
    private int mOriginalInputMode = 0;

    @Override
    public void onStop() {
        super.onStop();
        // Restores the mode saved in onStart, so the resize behaviour does not carry over to other
        // screens of the same activity.
        getActivity().getWindow().setSoftInputMode(mOriginalInputMode);
    }


    @Override
    public void onStart() {
        super.onStart();
        //resize the layout while the soft keyboard is shown
        mOriginalInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Same three states as validatePW, but the checked state also needs newPasswordsMatch(false).
     * For example, a valid repeat that differs from the first field shows as visible and
     * unchecked.
     */
    private void validatePW2(CheckBox validImage, EditText pwField) {
        if (Utils.isPasswordFullfilMinRequirements(pwField.getText().toString()) && newPasswordsMatch(false)) {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(true);
        } else if (TextUtils.isEmpty(pwField.getText())) {
            validImage.setVisibility(View.INVISIBLE);
        } else {
            validImage.setVisibility(View.VISIBLE);
            validImage.setChecked(false);
        }
    }

    /**
     * gets the information from the fields et_pw1 and et_pw2 and return true if they are equal
     * showMessages->pops up a toast, if something is not OK
     */
    private boolean newPasswordsMatch(boolean showMessages) {
        boolean ret = false;
        // Both entries are trimmed before comparing, so "abc " and "abc" count as equal. With
        // "abc" and "abd" the lengths are both 3, so the mismatch toast appears even while typing;
        // with "abc" and "ab" it does not.
        String pass1 = et_pw1.getText().toString().trim();
        String pass2 = et_pw2.getText().toString().trim();
        if (pass1 != null && pass2 != null && pass1.length() >= 1 && pass2.length() >= 1) {
            if (!pass1.equals(pass2)) {
                if (showMessages || pass1.length() == pass2.length()) {
                    //while typing, only complain once both passwords have the same length
                    ViewUtils.showToast(getActivity(), R.string.A5_0_com_reg_toast_pw_not_equal);
                }

            } else {
                ret = true;
            }

        } else {
            // With showMessages false, an empty field just returns false without a toast, which
            // keeps the checkbox refresh quiet while typing.
            if (showMessages) {
                ViewUtils.showToast(getActivity(), R.string.A5_0_com_reg_toast_pw_needed);
            }
        }
        return ret;
    }



    @Override
    public String getTitle() {
        return AQContext.getResString(R.string.C10_2_change_password_header);
    }

    private void saveInProfile() {
        try {
            //set new password etc.
            String pass = et_pw1.getText().toString().trim();
            // Passes true so an empty or mismatched entry shows a toast instead of failing
            // silently; a password below the minimum requirements is not saved either.
            boolean passwordIsValid = newPasswordsMatch(true) && Utils.isPasswordFullfilMinRequirements(pass);
            if (passwordIsValid) {
                //On save event
                SaveCallback cb = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Only a saved password leaves the screen; a failed save says so.
                        if (e == null)
                            executeCommand(MainActivity.COMMAND_GO_BACK, null);
                        else
                            ViewUtils.showToast(getActivity(), R.string.C10_0_toast_save_profile_error);
                    }
                };
                // The new password is set and the own-password flag is marked on the profile
                // before the background save, which then calls cb with its result.
                AQContext.getProfile().setNewPassword(pass);
                AQContext.getProfile().setOwnPasswordSet();
                AQContext.getProfile().saveProfileInBackground(cb);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logg.e(TAG, "Error on saving profile: " + e.getMessage());

        }
    }

}
