/*
 * Shows and edits the signed-in user's profile: gender, email with a product-info opt-in, name,
 * birthday and a round profile photo, then writes the form back through a background profile save.
 * onCreateView resets the birthday calendar, onViewCreated looks up the views, wires their
 * listeners and fills them through setViewValues, and onViewLayouted loads the stored photo and
 * sets the scroll limits once sizes are known. A photo flows from the gallery or camera intent
 * through a square crop into onActivityResult, and from there to setProfilePhoto. myCalendar is
 * shared by the date picker, the label and the save; while it holds Long.MIN_VALUE it means no
 * birthday has been chosen.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.credits.CompleteRegister;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;
import com.quarovel.adviqo.adviqo_android.utils.IntentUtils;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.DisallowedScrollHeightScrollView;
import com.quarovel.adviqo.adviqo_android.views.DisallowedScrollPositionListener;
import com.quarovel.adviqo.adviqo_android.views.ObservableScrollView;
import com.quarovel.adviqo.adviqo_android.views.SceneScrollAnimator;
import com.quarovel.adviqo.adviqo_android.views.SceneView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProfileFragment extends BasicFragment {
    private final static String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Holds the chosen birthday; onCreateView sets it to the Long.MIN_VALUE "no birthday" marker,
     * which updateLabel, the date click handler and saveInProfile all compare against.
     */
    Calendar myCalendar = Calendar.getInstance();
    private ImageView iv_photo_custom;
    private TextView tv_cta_action; // multipurpose "change password/ complete registration"
    private ImageView iv_photo_original;
    private EditText et_email;
    private EditText et_name;
    private CheckBox email_valid;
    private CheckBox name_valid;
    private CheckedTextView ctv_email;
    private CheckedTextView cb_female;
    private CheckedTextView cb_male;
    private TextView tv_date;
    /**
     * Set when the user is sent to complete registration, so that onStart can update the
     * call-to-action and email once the user comes back.
     */
    private boolean mCheckForAccountOnStart = false;

    private static final int REQUEST_CODE_CROP = 3;
    /**
     * Receives the picked date, writes it into myCalendar and refreshes the label; the month from
     * the picker is zero-based, as Calendar.MONTH is.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.ERA, GregorianCalendar.AD); // the "no birthday" sentinel is BC
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();

        }

    };
    /**
     * Last cropped photo; setProfilePhoto stores it, and saveInProfile applies it to the profile
     * again on every full save.
     */
    private Bitmap mChoosenImage = null;
    /**
     * Fixed crop target in the app cache directory; each crop overwrites it, and onActivityResult
     * decodes the result from this same path.
     */
    private Uri output = Uri.fromFile(new File(AQContext.getContext().getCacheDir(), "cropped"));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with the "no birthday" marker, so setViewValues only changes it
        // when the profile holds a birthday.
        myCalendar.setTimeInMillis(Long.MIN_VALUE);
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public ActionbarStyle getActionbarStyle() {
        return new ActionbarStyle(true,
                "",
                "",
                0,
                0
        );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the current photo stays.
        if (resultCode == Activity.RESULT_OK) {
            // Any result other than the crop is treated as a gallery or camera pick: the picked
            // file is sent on to the square crop, and the crop result comes back here under
            // Crop.REQUEST_CROP.
            if (requestCode != Crop.REQUEST_CROP) {
                File f = IntentUtils.getFileFromIntentResult(getActivity(), data, requestCode);
                if (f != null) {
                    Uri uri = Uri.fromFile(f);
                    cropImage(uri);
                }
            } else {
                // Decoding can yield null, and setProfilePhoto then only logs a warning.
                Bitmap bmp = BitmapFactory.decodeFile(output.getPath());
                setProfilePhoto(bmp);
            }
        }
    }

    private void cropImage(Uri imageURI) {
        // Passing this fragment makes the crop result come back to this fragment's
        // onActivityResult.
        Crop.of(imageURI, output).asSquare().start(getActivity(), ProfileFragment.this);
    }

    @Override
    public void onViewLayouted() {
        super.onViewLayouted();
        String photo = null;
        // If the profile lookup throws, the trace is printed, photo stays null and the placeholder
        // image remains.
        try {
            photo = AQContext.getProfile().getMyself().getProfileImageUrl();
        } catch (AQParseException e) {
            e.printStackTrace();
        }
        if (photo != null) {
            setProfilePhoto(photo);
        }
        if (getView() != null) {

            final SceneView sceneView = (SceneView) getView().findViewById(R.id.scene);

            // The scene heights are only valid after layout, so the limits are set on the first
            // global layout and the listener then removes itself so they are set only once.
            sceneView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sceneView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    DisallowedScrollHeightScrollView scrollView = (DisallowedScrollHeightScrollView) getView().findViewById(R.id.scrollView);
                    // The dead zone is as tall as the scene can collapse; for example, a start
                    // height of 300 and an end height of 100 give a listener range of 0 to 200,
                    // and with a measured scroll view height of 800 a disallowed range of 800 to
                    // 1000.
                    DisallowedScrollPositionListener deadScrollListener = new DisallowedScrollPositionListener(
                            0,
                            sceneView.getStartHeight() - sceneView.getEndHeight()
                    );
                    scrollView.addOnScrollEndsListener(deadScrollListener);
                    scrollView.setDisallowedRange(scrollView.getMeasuredHeight(), scrollView.getMeasuredHeight() + sceneView.getStartHeight() - sceneView.getEndHeight());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only on the first start after the user was sent to complete registration; if a
        // password now exists the link becomes "change password" and the email from registration
        // is shown.
        if (mCheckForAccountOnStart) {
            if (AQContext.getProfile().hasOwnPasswordSet()) {
                // The view references may not be set yet at this point, so they are looked up
                // again from the fragment view.
                if (tv_cta_action == null || et_email == null) {
                    if (v == null)
                        v = getView();
                    if (v != null) {
                        tv_cta_action = (TextView) getView().findViewById(R.id.profile_change_pw);
                        et_email = (EditText) getView().findViewById(R.id.profile_email_et);
                    }
                }
                if (tv_cta_action != null && et_email != null) { //here this is safe

                    tv_cta_action.setText(R.string.C10_0_profile_change_password);
                    String email = AQContext.getProfile().getEmail();
                    if (email != null) {
                        et_email.setText(email);
                    }

                }
            }
            // Cleared even when no password was set, so a later start does not repeat the check.
            mCheckForAccountOnStart = false;
        }
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        // Paired with the endTimeMeasure call under the same id at the end of this method.
        DebugUtils.startTimeMeasure(63);

        if (getView() != null) {
            ObservableScrollView scrollView = ((ObservableScrollView) getView().findViewById(R.id.scrollView));
            final SceneView sceneView = (SceneView) getView().findViewById(R.id.scene);
            // Scrolling drives the scene animation through SceneScrollAnimator.
            scrollView.addOnScrollChangedListener(new SceneScrollAnimator(sceneView));

            // Copies the original photo's layout specs for both scene states 0 and 1 onto the
            // custom photo, so the two images sit and move together as the scene animates.
            sceneView.addOnSceneSpecsCreatedListener(new SceneView.OnSceneSpecsCreatedListener() {
                @Override
                public void onSceneSpecsCreated(SceneView sceneView) {
                    SceneView.ViewSpecs originalSpecs0 = sceneView.getViewSpecsOfView(0, R.id.ib_original_profile_photo);
                    SceneView.ViewSpecs originalSpecs1 = sceneView.getViewSpecsOfView(1, R.id.ib_original_profile_photo);

                    sceneView.setViewSpecsOfView(0, R.id.ib_custom_profile_photo, originalSpecs0);
                    sceneView.setViewSpecsOfView(1, R.id.ib_custom_profile_photo, originalSpecs1);
                }
            });

            ImageView faderBottom = (ImageView) v.findViewById(R.id.faderImage_favourite_bottom);
            // The bottom and top faders are built from the same background image and height of 80
            // dp, and differ only in the boolean argument.
            faderBottom.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), Utils.dpToPx(80), 0, false, 0.3f, 1));
            ImageView faderTop = (ImageView) sceneView.findViewById(R.id.fader_profile_top);
            faderTop.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), Utils.dpToPx(80), 0, true, 0.3f, 1));

            cb_female = (CheckedTextView) getView().findViewById(R.id.profile_gender_female_cb);
            cb_male = (CheckedTextView) getView().findViewById(R.id.profile_gender_male_cb);
            name_valid = (CheckBox) v.findViewById(R.id.iv_name_validation_image);
            email_valid = (CheckBox) v.findViewById(R.id.iv_mail_validation_image);
            tv_date = (TextView) getView().findViewById(R.id.profile_date_tv);
            TextView tv_save = ((TextView) getView().findViewById(R.id.profile_ok_btn));
            tv_cta_action = ((TextView) getView().findViewById(R.id.profile_change_pw));
            tv_cta_action.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);

            tv_cta_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The form is saved with an empty callback before leaving, so no toast or
                    // going back happens here, and the save progress stays shown.
                    saveInProfile(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                    if (AQContext.getProfile().hasOwnPasswordSet()) {
                        showFragment(ChangePasswordFragment.class, null);
                    } else {
                        showFragment(CompleteRegister.class, null);
                        // onStart uses this to switch the link text once registration is done.
                        mCheckForAccountOnStart = true;
                    }
                }
            });

            //check if user has a password set, if not: switch out change password fragment to register ( link to complete registration)
            if (!AQContext.getProfile().hasOwnPasswordSet()) {
                tv_cta_action.setText(R.string.C10_0_profile_register_account_link);
            }

            // INVISIBLE, rather than GONE, keeps the link's space in the layout until the profile
            // is filled.
            if (!AQContext.getProfile().isFillProfileDone()) {
                tv_cta_action.setVisibility(View.INVISIBLE);
            } else {
                tv_cta_action.setVisibility(View.VISIBLE);

            }

            iv_photo_custom = (ImageView) sceneView.findViewById(R.id.ib_custom_profile_photo);
            iv_photo_original = (ImageView) sceneView.findViewById(R.id.ib_original_profile_photo);
            et_email = (EditText) getView().findViewById(R.id.profile_email_et);
            et_name = (EditText) getView().findViewById(R.id.profile_name_et);
            ctv_email = (CheckedTextView) getView().findViewById(R.id.profile_email_checkbox);
            ctv_email.setText(AQContext.getResStringWC(R.string.A4_0_profile_email_checkboxtext_wc, R.string.app_name));

            et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Trimming on focus loss calls setText, which fires the text watcher and
                        // runs the validation again on the trimmed value.
                        et_email.setText(et_email.getText().toString().trim());
                    }
                }
            });
            et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        et_name.setText(et_name.getText().toString().trim());
                    }
                }
            });

            et_email.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit, so the indicator and the opt-in box follow the typed
                    // text at once.
                    validateMail();
                }
            });
            et_name.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validateName();
                }
            });

            ctv_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles by hand, and this state is what saveInProfile stores as the
                    // product-info opt-in.
                    ctv_email.setChecked(!ctv_email.isChecked());
                }
            });


            // One dialog serves both photo views: the positive button opens the gallery, the
            // neutral button opens the camera, and cancel falls to the default case and does
            // nothing.
            View.OnClickListener photoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog can still be clicked after the fragment is
                                    // detached, and starting an intent from a detached fragment
                                    // fails, so the click is then ignored.
                                    if (isAdded()) {
                                        Track.sendEvent("profile_image", "From gallery");
                                        IntentUtils.startGalleryIntent(ProfileFragment.this);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
                                    if (isAdded()) {
                                        Track.sendEvent("profile_image", "From Camera");
                                        IntentUtils.startCameraIntent(ProfileFragment.this);
                                    }
                                    break;
                                default:
                                    break;

                            }

                        }
                    };

                    ab.setTitle(AQContext.getResString(R.string.C10_1_dialog_profile_pic_title));
                    ab.setMessage(AQContext.getResString(R.string.C10_1_dialog_profile_pic_message));
                    ab.setNeutralButton(AQContext.getResString(R.string.C10_1_dialog_profile_pic_camera), listener);
                    ab.setPositiveButton(AQContext.getResString(R.string.C10_1_dialog_profile_pic_gallery), listener);
                    ab.setNegativeButton(AQContext.getResString(R.string.C10_1_dialog_profile_pic_cancel), listener);

                    ab.show();
                }
            };

            iv_photo_original.setOnClickListener(photoClickListener);
            iv_photo_custom.setOnClickListener(photoClickListener);


            tv_save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null callback makes saveInProfile use its default callback, which shows
                    // toasts and goes back on success.
                    saveInProfile(null);
                }
            });

            tv_date.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // With no stored birthday the picker opens on 24 April 1982, as month 3 is
                    // zero-based; otherwise it opens on the chosen date.
                    int year, month, day;
                    year = 1982;
                    month = 3;
                    day = 24;

                    if (myCalendar.getTimeInMillis() != Long.MIN_VALUE) {
                        year = myCalendar.get(Calendar.YEAR);
                        month = myCalendar.get(Calendar.MONTH);
                        day = myCalendar.get(Calendar.DAY_OF_MONTH);
                    }

                    new DatePickerDialog(getActivity(), date, year,
                            month, day).show();
                }
            });

            // The two gender views act as a radio pair: a click always checks the clicked one and
            // unchecks the other, so one of them is always checked.
            cb_female.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cb_female.setChecked(true);
                    cb_male.setChecked(false);
                }
            });

            cb_male.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cb_male.setChecked(true);
                    cb_female.setChecked(false);
                }
            });

            // Filling the fields first and then validating makes the indicators match the loaded
            // values before any typing.
            setViewValues();
            validateMail();
            validateName();
            DebugUtils.endTimeMeasure(63, "ProfileFrag: onViewCreated ");

        }

    }

    /**
     * Three states: a valid address shows a checked mark and the opt-in box; empty text hides the
     * mark and removes the opt-in box; any other text shows an unchecked mark and also removes the
     * opt-in box.
     */
    private void validateMail() {
        if (isEmailValid(et_email.getText().toString())) {
            email_valid.setChecked(true);
            ctv_email.setVisibility(View.VISIBLE);
            email_valid.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(et_email.getText().toString())) {
                email_valid.setVisibility(View.INVISIBLE);
            } else {
                email_valid.setVisibility(View.VISIBLE);
                email_valid.setChecked(false);
            }
            ctv_email.setVisibility(View.GONE);
        }

    }

    /**
     * Same states as validateMail without the opt-in box; with the length rule "A" shows unchecked
     * and "Al" checked, and since trimming waits for focus loss, "A " passes while typing.
     */
    private void validateName() {
        if (isNameValid(et_name.getText().toString())) {
            name_valid.setChecked(true);
            name_valid.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(et_name.getText().toString())) {
                name_valid.setVisibility(View.INVISIBLE);
            } else {
                name_valid.setVisibility(View.VISIBLE);
                name_valid.setChecked(false);
            }
        }
    }


    /**
     * Takes a cropped bitmap, shows a rounded copy in the custom photo view and saves it to the
     * profile at once, without waiting for the Save button.
     */
    private void setProfilePhoto(Bitmap bmp) {

        if (bmp != null && getView() != null) {
            Track.sendEvent("profile_image", "Setting new image");
            mChoosenImage = bmp;
            // The fields may not be set yet when a crop result arrives, so the views are looked up
            // again from the scene.
            if (iv_photo_custom == null || iv_photo_original == null) {
                if (getView() == null)
                    return;
                final SceneView sceneView = (SceneView) getView().findViewById(R.id.scene);
                iv_photo_custom = (ImageView) sceneView.findViewById(R.id.ib_original_profile_photo);
                iv_photo_original = (ImageView) sceneView.findViewById(R.id.ib_custom_profile_photo);
            }
            // The custom view takes the original view's current on-screen size, so the new photo
            // fills exactly the same spot.
            ViewGroup.LayoutParams params = iv_photo_original.getLayoutParams();
            params.width = iv_photo_original.getWidth();
            params.height = iv_photo_original.getHeight();
            iv_photo_custom.setLayoutParams(params);
            iv_photo_custom.setImageBitmap(ImageUtils.getRoundedBitmap(mChoosenImage));

            AQContext.getProfile().setProfileImage(mChoosenImage);
            // Saved with an empty callback, so a failure here shows nothing to the user.
            AQContext.getProfile().saveProfileInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });

        } else {
            Logg.w(TAG, "Could not set profile photo, null!");
        }
    }

    private void setViewValues() {
        // Any stored value other than GENDER_MALE, including an unset one, shows female as selected.
        if (AQContext.getProfile().getGender() == User.GENDER_MALE) {
            cb_male.setChecked(true);
            cb_female.setChecked(false);
        } else {
            cb_male.setChecked(false);
            cb_female.setChecked(true);
        }
        // Only an address that matches the email pattern is loaded; otherwise the field and the
        // opt-in box keep their layout state.
        String email = AQContext.getProfile().getEmail();
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            et_email.setText(email);
            ctv_email.setVisibility(View.VISIBLE);
            ctv_email.setChecked(AQContext.getProfile().isEmailForProdInfo());
        }
        String name = AQContext.getProfile().getName();
        if (name != null && name.length() > 0) {
            et_name.setText(name);

        }
        // Without a stored birthday the marker from onCreateView stays, and updateLabel leaves the
        // label unchanged.
        Date birth = AQContext.getProfile().getBirthday();
        if (birth != null) {
            myCalendar.setTimeInMillis(birth.getTime());
        }
        updateLabel();
    }


    /**
     * A null address counts as invalid, so saveInProfile can pass the stored email directly.
     */
    private boolean isEmailValid(String mail) {
        if (mail == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(mail)
                .matches();

    }

    /**
     * Needs at least two characters; null or a single character fails.
     */
    private boolean isNameValid(String name) {
        return name != null && name.length() > 1;
    }

    /**
     * Swaps the progress view and the Save button, so only one of them is visible at a time.
     */
    private void showSaveProgress(boolean show) {
        View prog = getView().findViewById(R.id.profile_progress);
        View save_btn = getView().findViewById(R.id.profile_ok_btn);
        if (show) {
            prog.setVisibility(View.VISIBLE);
            save_btn.setVisibility(View.GONE);
        } else {
            prog.setVisibility(View.GONE);
            save_btn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Takes a URL for the stored photo and loads it through ImageUtils as a rounded image, after
     * giving the custom view the original view's size.
     */
    private void setProfilePhoto(String url) {

        if (url == null || getView() == null) {
            Logg.w(TAG, "Could not set profile photo, null!");
        }
        if (iv_photo_custom == null || iv_photo_original == null) {
            if (getView() == null)
                return;
            final SceneView sceneView = (SceneView) getView().findViewById(R.id.scene);
            iv_photo_custom = (ImageView) sceneView.findViewById(R.id.ib_original_profile_photo);
            iv_photo_original = (ImageView) sceneView.findViewById(R.id.ib_custom_profile_photo);
        }
        ViewGroup.LayoutParams params = iv_photo_original.getLayoutParams();
        params.width = iv_photo_original.getWidth();
        params.height = iv_photo_original.getHeight();
        iv_photo_custom.setLayoutParams(params);
        ImageUtils.displayRoundedImage(iv_photo_custom, url);
    }

    private void updateLabel() {

        // For example, 24 April 1982 is shown as "24.04.1982"; Locale.US keeps the digits in
        // ASCII.
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        TextView tv_date = ((TextView) getView().findViewById(R.id.profile_date_tv));

        // While the marker is set the label keeps whatever text it already has.
        if (myCalendar.getTimeInMillis() != Long.MIN_VALUE)
            tv_date.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Copies the form into the profile and saves it in the background; any exception thrown while
     * doing this is logged, and then nothing is saved.
     */
    private void saveInProfile(SaveCallback saveCallback) {

        try {

            String mail = et_email.getText().toString();

            boolean backOnSave = true;

            // A valid new address replaces the stored one; an invalid one with a valid stored
            // address shows a toast and keeps the user on the screen, and when both are invalid
            // nothing is stored and no toast is shown.
            if (isEmailValid(mail)) {
                AQContext.getProfile().setEmail(mail);
            } else if (isEmailValid(AQContext.getProfile().getEmail())) {
                ViewUtils.showToast(getActivity(), R.string.C10_0_toast_new_mail_invalid);
                backOnSave = false;
            }
            AQContext.getProfile().setEmailForProdInfo(ctv_email.isChecked());

            // Under 18 the birthday is not stored and the user stays on the screen; the rest of
            // the form is still saved.
            if (DateUtil.getAgeAsInt(myCalendar.getTime()) < 18) {
                ViewUtils.showToast(AQContext.getContext(), R.string.older_than_18_toast);
                backOnSave = false;
            } else {
                AQContext.getProfile().setBirthday(myCalendar.getTime());
            }
            String name = et_name.getText().toString();
            // A name shorter than two characters is skipped, so the stored name stays unchanged.
            if (name != null && name.length() > 1) {
                AQContext.getProfile().setName(name);

            }

            // we probably have a new image
            if (mChoosenImage != null) {
                AQContext.getProfile().setProfileImage(mChoosenImage);
            }
            // gender is male if its box is checked, female otherwise
            if (cb_male.isChecked()) {
                AQContext.getProfile().setGender(User.GENDER_MALE);
            } else {
                AQContext.getProfile().setGender(User.GENDER_FEMALE);
            }

            // The activity is captured now, while the fragment is attached, for the toasts shown
            // when the save finishes.
            final Context cntxt = getActivity();
            final boolean finalBackOnSave = backOnSave;

            // A callback passed in replaces this default one entirely, so hiding the progress, the
            // toasts and going back are then up to the caller's callback.
            if (saveCallback == null) {
                saveCallback = new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        showSaveProgress(false);
                        if (e == null) {
                            // Success only goes back when no email or age problem was found;
                            // otherwise the user stays to correct the field after its toast.
                            if (finalBackOnSave) {
                                ViewUtils.showToast(cntxt, R.string.C10_0_toast_profile_saved);
                                executeCommand(MainActivity.COMMAND_GO_BACK, null);
                            }
                        } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                            ViewUtils.showToast(cntxt, R.string.A4_0_toast_mail_already_taken);
                        } else {
                            ViewUtils.showToast(cntxt, R.string.C10_0_toast_save_profile_error);
                        }
                    }
                };
            }

            showSaveProgress(true);
            AQContext.getProfile().saveProfileInBackground(saveCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Logg.e(TAG, "Error on saving profile: " + e.getMessage());
        }

    }
}
