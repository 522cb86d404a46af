/*
 * A base activity that records when fragment commits may run, keeps a Flurry session open from
 * onStart to onStop, and can restart the app. The commit flag turns on in onPostResume, turns off
 * in onSaveInstanceState or onStop, and subclasses read it through isFragmentCommitsAllowed. Each
 * start checks for a forced update and handles a pending restart request from Prefs.
 */
package com.quarovel.adviqo.adviqo_android.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.quarovel.adviqo.adviqo_android.ui.start.SplashScreen;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;

public class BaseActivity extends Activity {

	/**
	 * Fragment commits are allowed only between onPostResume and onSaveInstanceState or onStop,
	 * the window in which the activity state has not been saved.
	 */
	private boolean mFragmentCommitsAllowed = false;

	@Override
	protected void onStop() {
		super.onStop();
		mFragmentCommitsAllowed = false;
		FlurryAgent.onEndSession( this );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		mFragmentCommitsAllowed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.checkForceUpdate( this );
		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
		if (Prefs.isRestartNeeded()) {
			// The flag is cleared before restarting because restartApp kills the process, so
			// nothing after it runs.
			Prefs.setRestartNeeded(false);
			restartApp();
		}
	}

	/**
	 * Schedules SplashScreen through AlarmManager 700 ms ahead, then kills the current process.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
	 */
	public void restartApp () {
		Intent mStartActivity = new Intent(this, SplashScreen.class);
		int mPendingIntentId = 7654;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 700, mPendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mFragmentCommitsAllowed = true;
	}

	protected boolean isFragmentCommitsAllowed() {
		return mFragmentCommitsAllowed;
	}
}
