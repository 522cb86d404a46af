/*
 * Runs a swipeable tutorial: a ViewPager with five HelpFragment pages, each given its page index
 * under FRAGMENT_POS_KEY, plus three shortcut buttons that jump to the first three pages. The page
 * constants are shared with HelpFragment, which chooses the page content from them. On each page
 * change selectPage highlights the matching shortcut. Selecting a page past the last content page
 * closes the activity, so the fifth page serves only as an exit. In no-gift mode the final page is
 * skipped: the adapter shifts its index and the listener lowers the exit threshold.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.BaseActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class HelpActivity extends BaseActivity implements BasicFragment.OnFragmentInteractionListener {
	private static boolean mAlreadyAskedForRegister = false;

	static final int ACCOUNT_READER_SCRREN = 0;
	static final int RANDOM_READER_SCRREN = 1;
	static final int CHOOSE_READER_SCRREN = 2;
	static final int FINAL_SCRREN = 3;
	private static final String TAG = HelpActivity.class.getSimpleName();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity, and the event is still passed on to super.onKeyDown
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishNow();
		}

		return super.onKeyDown(keyCode, event);
	}

	public static final String FRAGMENT_POS_KEY = "position";

	private void finishNow() {
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		View bottom = findViewById(R.id.tutorial_bottom);


		ViewUtils.setFonts(bottom);
		// getCount returns five pages; getItem decides which content each page shows.
		pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {

				// without a gift the final screen is skipped
				if (Prefs.isInNoGiftMode() && position == FINAL_SCRREN) {
					// Example: in no-gift mode positions 3 and 4 both get index 4, which falls
					// into HelpFragment's default, blank page.
					position++;
				}
				HelpFragment frag1 = new HelpFragment();
				Bundle b1 = new Bundle();
				b1.putInt(FRAGMENT_POS_KEY, position);
				frag1.setArguments(b1);

				return frag1;
			}

			@Override
			public int getCount() {
				return 5;
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// The exit threshold is normally 3, so selecting page 4 finishes. In no-gift mode
				// it is 2, so the blank page 3 finishes. selectPage still runs for that position
				// while finishing.
				int currentFinalScreen = FINAL_SCRREN;
				if (Prefs.isInNoGiftMode()) currentFinalScreen--;
				if (position > currentFinalScreen)
					finishNow();

				selectPage(position);

			}

		});
		ImageView exitButton = (ImageView) findViewById(R.id.help_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routed through executeCommand, so this button and any other COMMAND_EXIT caller
				// share the same finishNow path.
				executeCommand(COMMAND_EXIT, null);
			}
		});


		ImageView btnAcc = (ImageView) findViewById(R.id.btn_hlp_account);
		ImageView btnRandom = (ImageView) findViewById(R.id.btn_hlp_random);
		ImageView btnChoose = (ImageView) findViewById(R.id.btn_hlp_choose);
		TextView randomButton = (TextView) findViewById(R.id.btn_random);
		// Uses the same icon choice as the welcome screen; with calls enabled the padding is left
		// as the layout sets it.
		if (Prefs.isCallEnabled()) {
			randomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_btn_choose_random, 0, 0);
		} else {
			randomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_quickanswer_home, 0, 0);
			randomButton.setCompoundDrawablePadding(Utils.dpToPx(10));
		}
		btnAcc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ACCOUNT_READER_SCRREN);

			}
		});
		btnRandom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(RANDOM_READER_SCRREN);
			}
		});
		btnChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(CHOOSE_READER_SCRREN);

			}
		});
		// Sets the highlight by hand for the starting page 0.
		selectPage(ACCOUNT_READER_SCRREN);

	}


	/**
	 * Gives the shortcut button for pos the img_spot background and resets the other two to the
	 * help background colour. The final screen resets all three, and any other position, such as
	 * the exit page, leaves them as they were.
	 */
	private void selectPage(int pos) {
		ImageView btnAcc = (ImageView) findViewById(R.id.btn_hlp_account);
		ImageView btnRandom = (ImageView) findViewById(R.id.btn_hlp_random);
		ImageView btnChoose = (ImageView) findViewById(R.id.btn_hlp_choose);
		int helpBackground = getResources().getColor(R.color.background_color_helpscreen);
		switch (pos) {
			case ACCOUNT_READER_SCRREN:
				btnAcc.setBackgroundResource(R.drawable.img_spot);
				btnRandom.setBackgroundColor(helpBackground);
				btnChoose.setBackgroundColor(helpBackground);
				break;
			case RANDOM_READER_SCRREN:
				btnRandom.setBackgroundResource(R.drawable.img_spot);
				btnAcc.setBackgroundColor(helpBackground);
				btnChoose.setBackgroundColor(helpBackground);
				break;
			case CHOOSE_READER_SCRREN:
				btnChoose.setBackgroundResource(R.drawable.img_spot);
				btnAcc.setBackgroundColor(helpBackground);
				btnRandom.setBackgroundColor(helpBackground);
				break;
			case FINAL_SCRREN:
				btnAcc.setBackgroundColor(helpBackground);
				btnRandom.setBackgroundColor(helpBackground);
				btnChoose.setBackgroundColor(helpBackground);
				break;
			default:
				break;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logg.d(TAG, "onTouch");

		return super.onTouchEvent(event);
	}


	/**
	 * These are part of the fragment listener contract and do nothing here. executeCommand is the
	 * only host action this activity carries out for callers.
	 */
	@Override
	public void showFragment(Class<? extends BasicFragment> clazz,
	                         Bundle arguments) {

	}


	public static final int COMMAND_EXIT = 1;

	/**
	 * COMMAND_EXIT closes the activity; any other command is only logged.
	 */
	@Override
	public void executeCommand(int command, Bundle extras) {

		switch (command) {
			case COMMAND_EXIT:
				finishNow();

				break;
			default:
				Logg.d(TAG, "COMMAND unknown: " + command);
				break;

		}


	}

	@Override
	public void setActionBarStyle(ActionbarStyle abs) {

	}

	@Override
	public void removeLastScreenFromBackstack() {

	}


}
