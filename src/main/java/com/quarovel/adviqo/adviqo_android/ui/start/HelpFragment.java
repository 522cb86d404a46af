/*
 * Fills one tutorial page with headers, texts and an animated swipe hint. The page is chosen by
 * the position that HelpActivity put in the fragment's arguments. Texts come from string
 * resources, some rendered as HTML, and change with whether calls are enabled. The final page also
 * works out how many chats and calls the welcome gift covers. Each time the view is set up, a
 * background thread calls BackendCalls.readParseConfig.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

public class HelpFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_help, container, false);
	}

	@Override
	public void onViewCreated(Bundle savedInstanceState) {

		// Reads the page index that HelpActivity's adapter stored under FRAGMENT_POS_KEY; the page
		// content depends only on this value.
		int position = getArgs().getInt(HelpActivity.FRAGMENT_POS_KEY);
		setScreen(position);

		// load the config in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				BackendCalls.readParseConfig();
			}
		}).start();
	}

	private void setScreen(int posi) {
		// Without a view the lookups below could not run, so nothing is filled.
		if (getView() == null) return;


		// Negative positions fall back to the first page; positions above the known pages go to
		// the default branch.
		posi = posi < 0 ? 0 : posi;

		TextView h1 = (TextView) getView().findViewById(R.id.help_header);
		TextView h2 = (TextView) getView().findViewById(R.id.help_header2);
		TextView t1 = (TextView) getView().findViewById(R.id.help_text1);
		TextView t2 = (TextView) getView().findViewById(R.id.help_text2);
		TextView switeText = (TextView) getView().findViewById(R.id.help_swipe_text);
		ImageView swipeIV = (ImageView) getView().findViewById(R.id.help_swipe_hand);
		// Reset before the switch, because only the account page hides the second text.
		t2.setVisibility(View.VISIBLE);


		switch (posi) {
			case HelpActivity.ACCOUNT_READER_SCRREN:
				swipeIV.setVisibility(View.VISIBLE);
				h1.setText("");
				h2.setVisibility(View.VISIBLE);

				h2.setText(AQContext.getResStringAsHTML(R.string.B1_0_help_site1_header_wc, R.string.app_name));
				t1.setText(AQContext.getResStringAsHTML(R.string.B1_0_help_account_text1));
				t2.setText("");
				t2.setVisibility(View.GONE);
				switeText.setText(AQContext.getResString(R.string.B1_0_tutorial_swipe_next));
				swipeIV.setImageResource(R.drawable.tutorial_hand_anim_1way);

				break;
			case HelpActivity.RANDOM_READER_SCRREN:

				h1.setText("");
				h2.setVisibility(View.GONE);

				//text 1
				t1.setText(AQContext.getResStringAsHTML(R.string.B2_0_help_random_reader_text1));

				if (Prefs.isCallEnabled()) {
					t2.setText(AQContext.getResStringAsHTML(R.string.B2_0_help_random_reader_text2));
				} else {
					t2.setText(AQContext.getResStringAsHTML(R.string.B2_0_help_random_reader_text2_no_call));
				}

				switeText.setText(AQContext.getResString(R.string.B1_0_tutorial_swipe_next));
				swipeIV.setVisibility(View.VISIBLE);
				swipeIV.setImageResource(R.drawable.tutorial_hand_anim_2ways);
				break;
			case HelpActivity.CHOOSE_READER_SCRREN:

				h1.setText("");
				h2.setVisibility(View.GONE);

				t1.setText(AQContext.getResStringAsHTML(R.string.B3_0_help_choose_reader_text1));

				if (Prefs.isCallEnabled()) {
					t2.setText(AQContext.getResStringAsHTML(R.string.B3_0_help_choose_reader_text2));
				} else {
					t2.setText(AQContext.getResStringAsHTML(R.string.B3_0_help_choose_reader_text2_no_call));
				}

				switeText.setText(AQContext.getResString(R.string.B1_0_tutorial_swipe_next));
				swipeIV.setVisibility(View.VISIBLE);
				swipeIV.setImageResource(R.drawable.tutorial_hand_anim_2ways);

				break;
			case HelpActivity.FINAL_SCRREN:
				h1.setText(AQContext.getResString(R.string.B4_0_help_site4_header));
				h2.setVisibility(View.GONE);

				// Uses the welcome gift amount from Prefs; if it is below 1, the currently active
				// gift amount is used instead.
				int credits = Prefs.getWelcomeGiftCoins();
				if (credits < 1) {
					credits = Prefs.getCurrentActiveWelcomeGiftCoins();
				}

				// Integer division rounds down: for example, 100 credits at a chat cost of 30 give
				// 3 messages.
				String numOfMsg = String.valueOf(credits / BackendCalls.getCostsFor1ChatRandom());
				if (Prefs.isCallEnabled()) {
					String numOfCall = String.valueOf(credits / BackendCalls.getCostsFor1CallRandom());
					t1.setText(AQContext.getResStringAsHTML(R.string.B4_0_help_site4_text1_wc_wc, numOfMsg, numOfCall));
				} else {
					t1.setText(AQContext.getResStringAsHTML(R.string.B4_0_help_site4_text1_wc_no_call, numOfMsg));
				}
				t2.setText("");
				switeText.setText(AQContext.getResString(R.string.B4_0_tutorial_swipe_exit));
				// No image is set on this page, so the hand keeps whatever drawable the view
				// already holds.
				swipeIV.setVisibility(View.VISIBLE);

				break;
			default:
				h2.setVisibility(View.GONE);
				h1.setText("");
				t1.setText("");
				t2.setText("");
				switeText.setText("");
				// The default branch blanks every text and hides the hand; HelpActivity shows this
				// page for index 4.
				swipeIV.setVisibility(View.INVISIBLE);

				break;
		}

		// Every branch, the default included, ends by starting the hand animation; the cast
		// requires the image view's drawable to be an AnimationDrawable.
		AnimationDrawable ad = (AnimationDrawable) swipeIV.getDrawable();
		ad.start();
	}


}
