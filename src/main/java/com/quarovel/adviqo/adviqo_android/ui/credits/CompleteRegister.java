/*
 * Lets the user finish registration by entering an email address and the same password twice, then
 * saves them to the profile in the background. onViewCreated wires the fields, and a text watcher
 * keeps an email validity mark and a product-info checkbox in step with the typed address. The
 * continue button runs saveInProfile, which validates, fills the profile and swaps the button for
 * a progress view until the save callback reports back. onStart and onStop form a pair: onStart
 * may hide the action bar and switches the window to resize for the keyboard, and onStop undoes
 * both.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

/**
 * This screen completes the minimum register data with mail and password
 */
public class CompleteRegister extends BasicFragment {

	private static final String TAG = CompleteRegister.class.getSimpleName();

	/**
	 * Argument key read in onViewCreated; true shows the later button, which goes back without
	 * saving.
	 */
	public static final String ARG_SHOW_LATER_BUTTON = "show_later";

	private CheckedTextView ctv_email;
	private EditText        et_email;
	private EditText        et_pw1;
	private EditText        et_pw2;
	private TextView        tv_continue;
	private TextView        tv_later;
	/**
	 * Built on the first focus change of the second password field and then reused, so the same
	 * instance can be added to and removed from the scroll view.
	 */
	private View.OnLayoutChangeListener mLayoutchangedListener;

	/**
	 * Shows the action bar again only if onStart hid it, and puts back the soft input mode that
	 * onStart saved.
	 */
	@Override public void onStop() {
		super.onStop();
		if (mActionBArHidden) {
			getActivity().getActionBar().show();
			mActionBArHidden = false;
		}

		getActivity().getWindow().setSoftInputMode(mOriginalInputMode);
	}

	/**
	 * Set by onStart when it hides the action bar, so onStop never shows a bar this screen did not
	 * hide.
	 */
	private boolean mActionBArHidden = false;
	/**
	 * Soft input mode the window had before onStart switched it; onStop restores it.
	 */
	private int mOriginalInputMode = 0;
	@Override public void onStart() {
		super.onStart();
		Bundle args = getArgs();

		// Any non-null arguments bundle hides the action bar, whatever keys it holds.
		if (args != null) {
			getActivity().getActionBar().hide();
			mActionBArHidden = true;
		}

		// Must be read before the mode is replaced below, or onStop would restore resize mode
		// instead of the window's own mode.
		mOriginalInputMode = getActivity().getWindow().getAttributes().softInputMode;
		// Resize mode shrinks the window when the keyboard opens, which causes the layout change
		// that the password field's scroll listener reacts to.
		getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_complete_register, container, false);
	}

	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		super.onViewCreated(savedInstanceState);
		ctv_email = (CheckedTextView) getView().findViewById(R.id.com_reg_email_checkbox);
		ctv_email.setText(AQContext.getResStringWC(R.string.A4_0_profile_email_checkboxtext_wc, R.string.app_name));
		et_email = (EditText) getView().findViewById(R.id.com_reg_email_et);
		tv_continue = (TextView) getView().findViewById(R.id.com_reg_ok_btn);
		tv_later = (TextView) getView().findViewById(R.id.com_reg_later_btn);
		et_pw1 = (EditText) getView().findViewById(R.id.com_reg_pw1);
		et_pw2 = (EditText) getView().findViewById(R.id.com_reg_pw2);

		tv_continue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveInProfile();
			}
		});

		// Stays hidden when there are no arguments or the flag is missing.
		boolean showLater = false;
		Bundle args = getArgs();
		if (args != null) {
			showLater = args.getBoolean(ARG_SHOW_LATER_BUTTON, false);
		}

		// show "later button"
		if (showLater) {
			tv_later.setVisibility(View.VISIBLE);
		} else {
			tv_later.setVisibility(View.GONE);
		}

		tv_later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				executeCommand(MainActivity.COMMAND_GO_BACK, null);
			}
		});

		// Scroll to the second pw field when it gets focus and the layout changes (keyboard opens)
		final ScrollView sc = (ScrollView) getView().findViewById(R.id.scroll_layout);
		et_pw2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				final View vFin = v;
				// vFin comes from the first focus event, which is always the second password
				// field.
				if (mLayoutchangedListener == null) {
					mLayoutchangedListener = new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Each layout change of the scroll view, such as the keyboard resizing
							// the window, schedules a scroll back to the field 300 ms later.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									sc.scrollTo((int) vFin.getX(), (int) vFin.getY());
								}
							}, 300);
						}
					};
				}
				if (hasFocus) {
					// Scrolls at once, then again after each relayout while focused; removing the
					// listener on focus loss stops later relayouts from pulling the view back.
					sc.scrollTo((int) v.getX(), (int) v.getY());

					sc.addOnLayoutChangeListener(mLayoutchangedListener);
				} else {
					sc.removeOnLayoutChangeListener(mLayoutchangedListener);
				}
			}
		});

		final CheckBox validImage = (CheckBox) getView().findViewById(R.id.iv_phone_validation_image_mail);
		// Runs once with the field still empty, so the mark starts invisible and the product-info
		// checkbox starts gone.
		validateField(validImage);

		et_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reruns after every edit, including the setText calls from setViewValues and the
				// trim on focus loss.
				validateField(validImage);
			}
		});

		ctv_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the checked state on each click.
				ctv_email.setChecked(!ctv_email.isChecked());
			}
		});

		et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Removes surrounding whitespace when focus leaves; setText fires the text
				// watcher, so the validity mark follows the trimmed text.
				if (!hasFocus) et_email.setText(et_email.getText().toString().trim());
			}
		});

		// Runs after the text watcher is attached, so a prefilled address updates the validity
		// mark immediately.
		setViewValues();
	}

	/**
	 * Sets one of three states from the email text: a match for EMAIL_ADDRESS shows a checked mark
	 * and the product-info checkbox; empty text makes the mark INVISIBLE, keeping its space; any
	 * other text, e.g. "a@", shows an unchecked mark. In both non-matching cases the checkbox is
	 * GONE.
	 */
	private void validateField(CheckBox validImage) {

		if (Patterns.EMAIL_ADDRESS.matcher(et_email.getText()).matches()) {
			ctv_email.setVisibility(View.VISIBLE);
			validImage.setVisibility(View.VISIBLE);
			validImage.setChecked(true);
		} else {
			if (TextUtils.isEmpty(et_email.getText())) {
				validImage.setVisibility(View.INVISIBLE);
			} else {
				validImage.setVisibility(View.VISIBLE);
				validImage.setChecked(false);
			}
			ctv_email.setVisibility(View.GONE);
		}

	}

	/** sets values of the view elements */
	private void setViewValues(){
		String email = AQContext.getProfile().getEmail();

		// Prefills only when the stored address matches the pattern; otherwise the field keeps its
		// inflated content and validateField keeps the checkbox hidden.
		if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			et_email = (EditText)getView().findViewById(R.id.com_reg_email_et);
			et_email.setText(email);
			ctv_email.setVisibility(View.VISIBLE);
			// The checkbox starts with the profile's stored product-info choice.
			ctv_email.setChecked(AQContext.getProfile().isEmailForProdInfo());
		}
	}

	@Override
	public String getTitle() {
		return AQContext.getResString(R.string.A4_0_complete_register_header);
	}

	@Override
	public ActionbarStyle getActionbarStyle() {
		return new ActionbarStyle(true, null, R.string.A4_0_complete_register_header, ActionbarStyle.RIGHT_BUTTON_NONE, ActionbarStyle.TEXT_STYLE_DEFAULT);
	}

	/**
	 * Checks in order that both trimmed passwords are non-empty, that they are equal, and that the
	 * email is valid; each failure shows its own toast and stops. Only when all pass are the
	 * profile fields set and the background save started. Exceptions are caught and logged here,
	 * so they do not propagate to the click handler.
	 */
	private void saveInProfile() {

		try {
			// Trimmed, so "  " counts as empty and " abc" equals "abc ".
			String pw1 = et_pw1.getText().toString().trim();
			String pw2 = et_pw2.getText().toString().trim();

			if (pw1 == null || pw2 == null || pw1.length() < 1 || pw2.length() < 1) {
				ViewUtils.showToast(getActivity(), R.string.A5_0_com_reg_toast_pw_needed);
			} else {

				if (!pw1.equals(pw2)) {
					ViewUtils.showToast(getActivity(), R.string.A5_0_com_reg_toast_pw_not_equal);
				} else {
					// The activity is captured now so the callback can show toasts with it.
					final Context cntxt = getActivity();

					SaveCallback saveCallback = new SaveCallback() {
						// Saving Callback

						@Override
						public void done(ParseException e) {
							// Runs on every outcome, so the save button always comes back.
							showSaveProgress(false);
							if (e == null) {
								ViewUtils.showToast(cntxt, R.string.C10_0_toast_profile_saved);
								// Only success leaves the screen; on failure the user stays and
								// can correct the input.
								executeCommand(MainActivity.COMMAND_GO_BACK, null);
							} else {

								// Code Error == 203 means, that the email is already in use
								if (e.getCode() == ParseException.EMAIL_TAKEN) {
									ViewUtils.showToast(cntxt, R.string.A4_0_toast_mail_already_taken);
								} else {
									// otherwise some other error
									ViewUtils.showToast(cntxt, R.string.C10_0_toast_save_profile_error);
								}
							}
						}
					};

					if (Patterns.EMAIL_ADDRESS.matcher(et_email.getText()).matches()) {
						AQContext.getProfile().setEmail(et_email.getText().toString());
						AQContext.getProfile().setEmailForProdInfo(ctv_email.isChecked());
						AQContext.getProfile().setNewPassword(pw1);
						// The profile fields are set before the save starts; the callback only
						// reports the outcome.
						AQContext.getProfile().setOwnPasswordSet();
							// Save in background with callback
							showSaveProgress(true);
							AQContext.getProfile().saveProfileInBackground(saveCallback);
					} else {
						ViewUtils.showToast(getActivity(), R.string.A5_0_com_reg_email_not_valid);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logg.e(TAG, "Error on saving profile: " +  e.getMessage());
		}
	}


	/** shows a loading indicator and hides the save button
	 * */
	private void showSaveProgress(final boolean show) {
		// Hiding the bottom layout with GONE takes the button out of the layout while saving, so
		// no second save can start until the callback restores it.
		View prog = getView().findViewById(R.id.com_reg_progress);
		View save_btn = getView().findViewById(R.id.com_reg_bottom_layout);

		if (show) {
			prog.setVisibility(View.VISIBLE);
			save_btn.setVisibility(View.GONE);
		} else {
			prog.setVisibility(View.GONE);
			save_btn.setVisibility(View.VISIBLE);
		}
	}
}
