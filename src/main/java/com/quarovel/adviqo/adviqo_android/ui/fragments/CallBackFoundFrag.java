/*
 * Fills the screen shown after a callback request was placed. On view creation it turns off the
 * profile's try-for-free flag and reads the fragment arguments to decide whether a specific reader
 * is involved. If "arg_partner_reader_id" holds a string longer than two characters, a worker
 * thread fetches that Reader and posts message 0 to a Handler built on the calling thread, which
 * runs setupDedicatedCall. Otherwise message 1 is posted at once and setupRandomCall runs. Both
 * setups turn a wait time in minutes into text using the same thresholds. A button opens the call
 * history.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;

/**
 * Callbackinfo
 * 
 */
public class CallBackFoundFrag extends BasicFragment {
   
    
    /**
     * Written by the worker thread in loadReaderData and read on the handler's thread only after
     * message 0 arrives, so it stays null in the random case.
     */
    private Reader mReader;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_callback_found, container,
                false);
    }
    
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        
	AQContext.getProfile().setShowTryForFree(false);

	// message 0: a dedicated reader was loaded, otherwise a random call
	loadReaderData(new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
		    setupDedicatedCall();
		    break;
		default:
		    setupRandomCall();
		    break;
		}

		return true;
	    }
	});
        // Handler messages are queued, so even in the random case the setup runs only after this
        // method returns and this button is wired.
        TextView b_cb = (TextView) getView().findViewById(
                R.id.callback_found_btn_my_callbacks);
        b_cb.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showFragment(CallHistoryFragment.class, null);
            }
        });
    }
    
    /**
     * Shows the reader's name and the second subtitle and hides the first. The wait time comes
     * from the reader's average call response time in minutes, or from the backend average when no
     * reader is set.
     */
    private void setupDedicatedCall() {

        ImageView iv_image = (ImageView) getView().findViewById(
                R.id.callback_found_reader_image);
        TextView tv_sub2 = (TextView) getView().findViewById(
                R.id.callback_found_subtitle2);
        TextView tv_name = (TextView) getView().findViewById(
                R.id.callback_found_reader_name);
        TextView tv_sub1 = (TextView) getView().findViewById(
                R.id.callback_found_subtitle);

        tv_name.setVisibility(View.VISIBLE);
        tv_sub2.setVisibility(View.VISIBLE);
        tv_sub1.setVisibility(View.GONE);
        
        tv_name.setText(mReader.getName());
 	int waitTime;
	if (mReader != null) {
	    waitTime = mReader.getAverageResponseTimeCalls_minutes();
	}
	else {
	    waitTime = BackendCalls.getAverageReaderWaitTimeCalls();
	}
	// Thresholds are in minutes. Above 720 the long text gets the raw minutes. From 120 to 720 the
	// value becomes whole hours. Below 1 the very-short text is used, and 1 to 119 stays in
	// minutes. For example, 720 falls into the hours branch as 12.
	if (waitTime > 720) {
	    tv_sub2.setText(String.format(
		    AQContext
			    .getResString(R.string.C5_0_call_history_waittime_long),
		    waitTime));
	} else if (waitTime > 119) {
	    // Integer division drops the remainder, so 150 minutes shows as 2 hours.
	    waitTime = waitTime / 60;
	    tv_sub2.setText(String.format(AQContext
		    .getResString(R.string.C5_0_call_history_waittime_hours_wc),
		    waitTime));
	} else if (waitTime < 1) {
	    tv_sub2.setText(String.format(
		    AQContext
			    .getResString(R.string.C5_0_call_history_waittime_very_short),
		    waitTime));
	} else {
	    tv_sub2.setText(String.format(AQContext
		    .getResString(R.string.C5_0_call_history_waittime_minutes_wc),
		    waitTime));
	}

        ImageUtils.displayRoundedImage(iv_image, mReader.getProfilePictureUrl());
        
        // Stores the reader as the profile's last reader. An AQParseException is only logged, so
        // the screen stays filled in.
        try {
			AQContext.getProfile().getMyself().setLastReader(mReader);
	} catch (AQParseException e) {
		e.printStackTrace();
	}
    }
    
    /**
     * Uses only the backend average wait time, hides the name and shows a generic avatar. The 1 to
     * 119 minute case reuses the call-history minutes string.
     */
    private void setupRandomCall() {

        ImageView iv_image = (ImageView) getView().findViewById(
                R.id.callback_found_reader_image);
        TextView tv_sub2 = (TextView) getView().findViewById(
                R.id.callback_found_subtitle2);
        TextView tv_name = (TextView) getView().findViewById(
                R.id.callback_found_reader_name);
        TextView tv_sub1 = (TextView) getView().findViewById(
                R.id.callback_found_subtitle);

        tv_sub1.setVisibility(View.VISIBLE);

 	int waitTime = BackendCalls.getAverageReaderWaitTimeCalls();
	if (waitTime > 720) {
	    tv_sub2.setText(String
		    .format(AQContext
			    .getResString(R.string.D3_1_callback_random_subtitle_long),
			    waitTime));
	} else if (waitTime > 119) {
	    waitTime = waitTime / 60;
	    tv_sub2.setText(String
		    .format(AQContext
			    .getResString(R.string.D3_1_callback_random_subtitle_hours_wc),
			    waitTime));
	} else if (waitTime < 1) {
	    tv_sub2.setText(String
		    .format(AQContext
			    .getResString(R.string.D3_1_callback_random_subtitle_very_short),
			    waitTime));
	} else {
	    tv_sub2.setText(String.format(AQContext
		    .getResString(R.string.C5_0_call_history_waittime_minutes_wc),
		    waitTime));
	}

        tv_name.setVisibility(View.GONE);
        tv_sub2.setVisibility(View.VISIBLE);
        
        iv_image.setImageResource(R.drawable.avatar_unisex);
    }
    
    /**
     * Creates the Handler here so that the callback runs on this thread, not on the worker thread.
     */
    private void loadReaderData(final Handler.Callback finished) {
	final Handler hand = new Handler(finished);
	boolean dedicated = false;
	final Bundle b = getArgs();
	if (b != null) {
	    final String partner = b
		    .getString("arg_partner_reader_id");
	    // Ids of two characters or fewer are treated as absent.
	    if (partner != null && partner.length() > 2) {
		dedicated = true;
		new Thread(new Runnable() {
		    public void run() {
			mReader = new Reader();
			mReader.setObjectId(partner);
			// A failed fetch is only logged, and message 0 is sent either way.
			try {
			    mReader.fetch();
			} catch (ParseException e) {
			    e.printStackTrace();
			}
			hand.sendEmptyMessage(0);
		    }
		}).start();

	    }
	}
	// Posted rather than called directly, so both paths reach the callback through the message
	// queue.
	if (!dedicated) {
	    hand.sendEmptyMessage(1);
	}
    }
}
