/*
 * Shows the splash layout and, after a fixed delay, routes to registration or to the main screen
 * depending on whether a Parse user is logged in. onCreate posts one delayed message to the
 * PauseHandler, which onPause pauses and onResume resumes along with the activity, and
 * processMessage then starts the next activity and finishes this one.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.PauseHandler;
import com.quarovel.adviqo.adviqo_android.ui.BaseActivity;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

public class SplashScreen extends BaseActivity {
	/**
	 * Message request constant
	 */
	private final static int START_MAIN_ACTIVITY = 0;
	/**
	 * Delay timer
	 */
	PauseHandler mStartHandler = new PauseHandler() {
		@Override
		protected void processMessage(Message msg) {
			Intent startrInt;

			try {
				if (ParseUser.getCurrentUser() == null) {
					// kein aktueller user, also Registrierung starten
					startrInt = new Intent("start_main", null, getApplicationContext(), RegisterActivity.class);
					startActivity(startrInt);
				} else {
					// sonst den MainScreen
					startrInt = new Intent(getApplicationContext(), MainActivity.class);
					// Wenn der Hilfe-Screen noch nicht gezeigt wurde -> fehlende Daten per Action anfordern
					if (Prefs.isHelpScreenAlreadyShown() == false) {
						// Profildaten fehlen
						if (AQContext.getProfile().isFillProfileDone() == false) {
							// Profile completion wins over payment data: the payment check runs
							// only when the profile is already filled, so at most one action is
							// set, and neither is set once the help screen has been shown.
							startrInt.setAction("complete_your_profile");
						} else {
							// Zahlungsdaten fehlen
							if (AQContext.getProfile().hasAllAccountInformationForPaymentSet() == false) {
								startrInt.setAction("complete_your_registration");
							}
						}
					}
					startActivity(startrInt);
				}
				// Finishing takes the splash off the back stack, so Back from the next screen does
				// not return here; an exception before this line leaves the splash open.
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		if (mStartHandler != null) {
			mStartHandler.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStartHandler != null) {
			mStartHandler.pause();
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		// The delay is 4000 ms; processMessage never inspects the message value, which serves only
		// as an identifier.
		mStartHandler.sendEmptyMessageDelayed(START_MAIN_ACTIVITY, 4000);
	}

}
