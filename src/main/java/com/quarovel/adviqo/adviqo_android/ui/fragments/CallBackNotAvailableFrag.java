/*
 * Lets the user pick one preferred callback time out of six checkable options, and loads a partner
 * reader in the background when one is given. onViewCreated collects the six CheckedTextViews into
 * mAllBoxes. It gives each one a click listener that goes through checkTheBox, so the boxes behave
 * as a single-choice group. loadReaderData starts a thread only when "arg_partner_reader_id" is
 * longer than two characters. After the fetch it posts to a Handler whose callback updates the
 * text view. Without such an id, no message is posted and that callback never runs.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.model.Reader;

import java.util.ArrayList;

/**
 * Callback not available fragment
 * 
 */
public class CallBackNotAvailableFrag extends BasicFragment {

    /**
     * Holds every box that checkTheBox unchecks. Nothing clears it, so each onViewCreated call
     * appends six more entries.
     */
    ArrayList<CheckedTextView> mAllBoxes = new ArrayList<CheckedTextView>();
    
    private Reader mReader;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_callback_not_available,
                container, false);
    }
    
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        
        // The order in which boxes are added does not matter, because checkTheBox clears all of
        // them before checking one.
        final CheckedTextView cb_asap = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_asap);
        mAllBoxes.add(cb_asap);
        final CheckedTextView cb_afternoon = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_afternoon);
        mAllBoxes.add(cb_afternoon);
        final CheckedTextView cb_evening = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_evening);
        mAllBoxes.add(cb_evening);
        final CheckedTextView cb_midday = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_midday);
        mAllBoxes.add(cb_midday);
        final CheckedTextView cb_morning = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_morning);
        mAllBoxes.add(cb_morning);
        final CheckedTextView cb_next = (CheckedTextView) getView().findViewById(R.id.reader_not_available_cb_nexth);
        mAllBoxes.add(cb_next);
        
        cb_afternoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_afternoon);
            }
        });

        cb_asap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_asap);
            }
        });
        cb_evening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_evening);
            }
        });
        cb_midday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_midday);
            }
        });
        cb_morning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_morning);
            }
        });
        cb_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTheBox(cb_next);
            }
        });
        
        final TextView tv_text = (TextView) getView().findViewById(R.id.callback_nf_text);
        
        // Runs on the thread that created the Handler in loadReaderData, which is why it may touch
        // tv_text directly.
        loadReaderData(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (mReader != null){
                    String name = mReader.getName();
                    if (name != null){
                        tv_text.setText("");
                    }
                    
                }
                
                return true;
            }
        });
        
    }
    
    /**
     * Unchecks every box and then checks the tapped one. Tapping a box that is already checked
     * leaves it checked, so once a choice is made exactly one box stays checked.
     */
    private void checkTheBox(CheckedTextView cb) {
        for (CheckedTextView view: mAllBoxes){
            view.setChecked(false);
        }
        cb.setChecked(true);        
    }
    /**
     * Posts nothing when the arguments are null or the id is too short, so the callback passed in
     * is dropped in that case.
     */
    private void loadReaderData(final Handler.Callback finished) {
	    final Bundle b = getArgs();
	    if (b != null) {
	        final String partner = b.getString("arg_partner_reader_id");
	        if (partner != null && partner.length() > 2  ){
		// Built on the calling thread before the worker starts, so the message is delivered back
		// to that thread.
		final Handler hand = new Handler(finished);
		 new Thread(new Runnable() {
		 	public void run() {
		 	 mReader = new Reader();
			 mReader.setObjectId(partner);
			 // A failed fetch is only logged, and message 0 is still sent, so the callback runs
			 // with mReader set either way.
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
    }
}
