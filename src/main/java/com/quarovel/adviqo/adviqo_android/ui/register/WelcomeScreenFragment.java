/*
 * Shows the welcome screen of the registration flow: a header and a text built from string
 * resources with the app name passed in, an underlined link and two buttons. Taps on the link and
 * on the OK and later buttons are passed as RegisterActivity commands to executeCommand, which the
 * hosting activity handles. OK and later first swap the buttons for a progress bar. The random
 * button's icon and padding depend on Prefs.isCallEnabled.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;

public class WelcomeScreenFragment extends BasicFragment {
	private static final String TAG = WelcomeScreenFragment.class.getSimpleName();


	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}


	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_welcome_screen, container, false);
	}


	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		super.onViewCreated(savedInstanceState);

		TextView bRetreive = (TextView) getView().findViewById(R.id.welcome_retrieve);
		TextView header = (TextView) getView().findViewById(R.id.welcome_header);
		header.setText(AQContext.getResStringWC(R.string.A1_0_welcome_text_header_wc, R.string.app_name));
		TextView txt = (TextView) getView().findViewById(R.id.welcome_txt);
		txt.setText(AQContext.getResStringWC(R.string.A1_0_welcome_text_wc, R.string.app_name));

		// setPaintFlags replaces all existing flags, so anti-aliasing has to be set again
		// alongside the underline.
		bRetreive.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		bRetreive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				executeCommand(RegisterActivity.COMMAND_OPEN_RETREIVE_ACC, null);

			}
		});
		TextView tv_ok = (TextView) getView().findViewById(R.id.welcome_ok_btn);
		TextView tv_later = (TextView) getView().findViewById(R.id.welcome_later_btn);

		tv_later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the button layout behind the progress bar before the command goes to the
				// host, so the hidden buttons take no second tap while it runs.
				showProgress(true);
				executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER_LATER, null);

			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgress(true);
				executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER1, null);

			}
		});

		TextView randomButton = (TextView) getView().findViewById(R.id.btn_random);
		// With calls enabled the selector drawable is used with no padding; otherwise the
		// quick-answer icon gets 10 dp of padding, converted to pixels by Utils.dpToPx.
		if (Prefs.isCallEnabled()) {
			randomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_btn_choose_random, 0, 0);
			randomButton.setCompoundDrawablePadding(0);
		} else {
			randomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_quickanswer_home, 0, 0);
			randomButton.setCompoundDrawablePadding(Utils.dpToPx(10));
		}

	}

	@Override
	public ActionbarStyle getActionbarStyle() {
		return new ActionbarStyle(false, null, "", 0, 0);
	}

	/**
	 * Swaps the progress bar and the button layout. INVISIBLE rather than GONE keeps each view's
	 * space, so the rest of the screen does not shift.
	 */
	private void showProgress(boolean show) {
		ProgressBar pb = (ProgressBar) getView().findViewById(R.id.welcome_progress);
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.welcome_complete_layout);
		if (show) {
			pb.setVisibility(View.VISIBLE);
			ll.setVisibility(View.INVISIBLE);
		} else {
			pb.setVisibility(View.INVISIBLE);
			ll.setVisibility(View.VISIBLE);

		}
	}

}
