/*
 * Flattens a call-history result holder into one sectioned list: requested calls come first, then
 * missed calls, then done calls. Positions are mapped to each list by subtracting the sizes of the
 * lists before it. getView binds each row through one setup method per call state, after
 * initSwipeOutForItem has wired that row's swipe and button listeners. The SwipeAnimator calls
 * back into onSwipedOut, which uses the row stored in the swipe layout's tag. Removing an item
 * drops it from its list, notifies the list and runs ListViewDataChangedAnimation; that
 * animation's positions are captured once, after the first layout pass.
 */
package com.quarovel.adviqo.adviqo_android.ui.callhistory;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.loader.CallHistoryLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.sections_listview.SectionsBaseAdapter;
import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.ListViewDataChangedAnimation;
import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.SwipeAnimator;

import java.util.Date;

/**
 * Section IDs are the localized header texts themselves, so rows with equal header text form one
 * section.
 */
public class CallHistoryAdapter extends SectionsBaseAdapter<String> implements SwipeAnimator.SwipeListener{

	/**
	 * Callbacks to the host screen. ACTION_ID_CALL is the only action id this adapter passes.
	 * onReloadRequired is sent after a removal leaves the history without any data.
	 */
	public static interface CallChatListener {
		public static final int ACTION_ID_CALL = 1;
		public void onElementPressed(CallRequest cr);
		public void onActionItemPressed(CallRequest cr, int actionId);
		public void onReloadRequired();
	}

	/**
	 * Used for the inflater and for the placeholder reader name string.
	 */
	Context mContext;
    /**
     * One SwipeAnimator built on the list and shared by all rows. It is the touch listener of
     * swipeable rows and reports swipe-outs back to this adapter.
     */
    SwipeAnimator mSwipeListener;

	private static final String TAG = CallHistoryAdapter.class.getSimpleName();

    LayoutInflater inflater;
	private CallChatListener mListener;
    /**
     * Holds the requested, missed and done lists. When it is null, getCount is 0 and getItem
     * returns null, but isCallDone and remove still need it set.
     */
    private CallHistoryLoader.CallHistoryResultHolder mCallHistory = null;

    /**
     * Built on the list in the constructor. Its positions are taken after the first layout, and
     * remove() animates it.
     */
    ListViewDataChangedAnimation animator;

	/**
	 * The layout listener removes itself before calling takePositions, so positions are captured
	 * exactly once, after the list has first been laid out with real rows.
	 */
	public CallHistoryAdapter(final ListView list, SwipeRefreshLayout swipeRefreshLayout, Context context, CallHistoryLoader.CallHistoryResultHolder entries, CallChatListener listener) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mListener = listener;
        this.mCallHistory = entries;
        mSwipeListener = new SwipeAnimator(context, list, swipeRefreshLayout);
        mSwipeListener.setSwipedOutListener(this);

        animator = new ListViewDataChangedAnimation(list);

        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                animator.takePositions();
            }
        });
	}

    /**
     * Example with 2 requested, 3 missed and 4 done calls: positions 0–1 get the requested header.
     * Positions 2–4 map to missed indices 0–2 and get the missed header. Positions 5–8 give missed
     * indices 3–6, which are not below 3, so they get the previous-calls header. With no holder
     * every position gets the requested header.
     */
    @Override
    public String getSectionID(int position) {
        String returnString;

        if (mCallHistory != null && position >= mCallHistory.requestedCalls.size()) {
            // Missed oder prev
            if (getindexForListMissedCalls(position) < mCallHistory.callesMissed.size()) {
                returnString = AQContext.getResString(R.string.C5_0_callbacks_missed_calls);
            } else {
                returnString = AQContext.getResString(R.string.C5_0_callbacks_prev_calls);
            }
        } else {
            // Requested
            returnString = AQContext.getResString(R.string.C5_0_callbacks_header);
        }
        return returnString;
    }

    /**
     * Header views are recycled, so text and padding are set anew on every call.
     */
    @Override
    public View getSectionHeader(final String sectionID, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_sections_header, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(sectionID);
        // The first section gets a different padding
        if(sectionID.equals(getSectionID(0))) {
            text.setPadding(10, 20, 10, 120);
        } else {
            text.setPadding(10, 50, 10, 20);
        }

        //Set the fonts
        ViewUtils.setFonts(convertView);

        return convertView;
    }

    /**
     * Sum of the three lists, so the last done call sits at position count - 1.
     */
    @Override
	public int getCount() {
        int number = 0;
        if (mCallHistory != null) {
            number = mCallHistory.requestedCalls.size()+ mCallHistory.callesDone.size()+ mCallHistory.callesMissed.size();
        }
		return number;
	}

    /**
     * Offset into the missed list. It is negative for requested positions, so it is only
     * meaningful after the caller has checked position >= requested size.
     */
    private int getindexForListMissedCalls(int originalListIndex) {
        return originalListIndex - mCallHistory.requestedCalls.size();
    }

    /**
     * Offset into the done list. Example: with 2 requested and 3 missed calls, position 6 gives
     * done index 6 - 2 - 3 = 1.
     */
    private int getindexForListDoneCalls(int originalListIndex) {
        return originalListIndex - mCallHistory.requestedCalls.size() - mCallHistory.callesMissed.size();
    }

	/**
	 * Walks the three blocks in order, and each step subtracts the sizes of the blocks already
	 * passed. It returns null for negative positions, positions past getCount, or a missing
	 * holder.
	 */
	@Override
	public CallRequest getItem(int position) {
        CallRequest request = null;
        if (mCallHistory != null && position >= 0) {

            if (position < mCallHistory.requestedCalls.size()) {
                // wartende Anrufane
                request = mCallHistory.requestedCalls.get(position);
            } else {
                int positionMissed = getindexForListMissedCalls(position);
                if (positionMissed < mCallHistory.callesMissed.size()) {
                    // verpasste Anrufe
                    request = mCallHistory.callesMissed.get(positionMissed);
                } else {
                    int positionDone = getindexForListDoneCalls(position);
                    if (positionDone < mCallHistory.callesDone.size()) {
                        // erledigte Anrufe
                        request = mCallHistory.callesDone.get(positionDone);
                    }
                }
            }
        }
        return request;
	}

    /**
     * Only checks the requested boundary, so it returns true for every missed position as well as
     * every done position.
     */
    public boolean isCallDone(int position){
        return position >= mCallHistory.requestedCalls.size();
    }

    /**
     * Tracks two events and calls deleteEventually on the item. It then removes the item from the
     * list that matches its state. Items in the previous state are not removed from any list here.
     * animate() runs after notifyDataSetChanged, so it acts on the updated data.
     */
    public void remove(CallRequest item) {
        Track.sendEvent("call_request_cancel", "Call canceled");
        Track.sendEvent("action", "cancel callback");
        item.deleteEventually();

        // Remove and notify
        if (item.getCallState() == CallRequest.CallState.request){
            mCallHistory.requestedCalls.remove(item);
        } else if (item.getCallState() == CallRequest.CallState.missed) {
            mCallHistory.callesMissed.remove(item);
        }

        notifyDataSetChanged();
        animator.animate();
    }

	/**
	 * Wires the swipe and action handlers for one row. Because views are recycled, every listener
	 * is set anew on each bind. Placeholder rows and null items get no swipe handling at all: their
	 * touch and click listeners are cleared. Any exception here is only printed, so a layout
	 * without these ids still renders.
	 */
	public void initSwipeOutForItem(int position, View convertView) {

        try {

            final CallRequest item = getItem(position);

            final View swipe_layout = convertView.findViewById(R.id.swipe_layout);

            if(item == null || item.isNoCall()){
                // A recycled row may still carry the listeners of the call it showed before.
                swipe_layout.setOnTouchListener(null);
                swipe_layout.setOnClickListener(null);
                return;
            }

            // We store the parent view in the tag, so we can access it from the swipe layout
            swipe_layout.setTag(convertView);

            final View swipe_out_layout = convertView.findViewById(R.id.swiped_out_layout);
            // Hidden on each bind, so a recycled row does not show the revealed state of the call
            // it displayed before.
            swipe_out_layout.setVisibility(View.INVISIBLE);

            final View subview = convertView;

            // Cancel hides the revealed layout again and swipes the row back.
            subview.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipe_out_layout.setVisibility(View.INVISIBLE);
                    mSwipeListener.swipeBack(swipe_layout, -1);
                }
            });

            // Delete removes the call. If that empties the history, the host is asked to reload.
            subview.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Track.sendEvent("button", "cancel callback");
                    remove(item);
                    if(mListener != null && !mCallHistory.hasAnyData()) {
                        mListener.onReloadRequired();
                    }
                }
            });

            // The right action icon swipes the element out
            subview.findViewById(R.id.call_chat_elem_actin_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSwipeListener.animateSwipeOut(swipe_layout, false);
                }
            });

            // Previous calls cannot be swiped, but they still get the click listener below.
            if(item.getCallState() == CallRequest.CallState.previous) {
                swipe_layout.setOnTouchListener(null);
            } else {
                swipe_layout.setOnTouchListener(mSwipeListener);
            }

            swipe_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "OnClick");
                    if (mListener != null) {
                        mListener.onElementPressed(item);
                    }
                }
            });

            // Each bind ends by bringing the row back with swipeBack, the same call the cancel
            // button uses, here with 0 instead of -1.
            mSwipeListener.swipeBack(swipe_layout, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fonts are applied only to newly inflated rows. Recycled rows already have them.
        boolean hasView = convertView != null;

        convertView = hasView ? convertView : inflater.inflate(R.layout.call_history_entry, parent, false);
        if (!hasView)
            ViewUtils.setFonts(convertView);

        Logg.e(TAG, "Req. List Pos:" + position);
        CallRequest item = getItem(position);
        // Positions without an item get the row back as it is, without binding or listeners.
        if(item == null) {
            return convertView;
        }
        Reader reader = item.getReader();

        // This must run before the setup methods. The missed and previous setups replace the
        // right-icon click listener set here with their call action. Only requested rows keep the
        // swipe-out behavior on that icon.
        initSwipeOutForItem(position, convertView);

        // Placeholder rows take their own layout path regardless of call state.
        if (item.isNoCall()) {
            return setupNoCallView(item, convertView);
        } else {
            switch (item.getCallState()) {
                case request:
                    convertView = setupRequestedCallView(item, convertView, reader);
                    break;
                case previous:
                    convertView = setupPreviousCallView(item, convertView, reader);
                    break;
                case missed:
                    convertView  = setupMissedCallView(item, convertView, reader);
                    break;
                // States not listed leave the row as previously bound.
                default:
                    break;
            }
        }
        return convertView;
    }

    /**
     * Setup the call list element for future (requested) calls
     * @param item  CallRequest to be shown
     * @param convertView the View to be displayed in the listView
     * @return  A Callhistory listElement as a view
     */
    private View setupRequestedCallView(final CallRequest item, View convertView, final Reader reader) {

        // upperRightTime and timeText look up the same id, so the later visibility setting of the
        // two wins.
        TextView advisorName =  (TextView) convertView.findViewById(R.id.call_chat_entry_advisor_name);
        TextView subText1 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext1);
        TextView subText2 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext2);
        ImageView advImage =  (ImageView) convertView.findViewById(R.id.call_chat_entry_advisior_image);
        TextView upperRightTime =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView rightActionIcon =  (TextView) convertView.findViewById(R.id.call_chat_elem_actin_right);
        View complete = convertView.findViewById(R.id.call_history_entry_complete);
        RatingBar rb =  (RatingBar) convertView.findViewById(R.id.call_chat_elem_stars);
        TextView timeText =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView noCall = (TextView) convertView.findViewById(R.id.call_history_entry_no_call);

        // Set correct view
        upperRightTime.setVisibility(View.GONE);
        advisorName.setVisibility(View.VISIBLE);
        subText1.setVisibility(View.VISIBLE);
        subText2.setVisibility(View.VISIBLE);
        advImage.setVisibility(View.VISIBLE);

        rightActionIcon.setVisibility(View.VISIBLE);
        complete.setVisibility(View.VISIBLE);
        rb.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        noCall.setVisibility(View.GONE);
        convertView.setEnabled(true);
        convertView.setClickable(true);

        // With no reader the rating bar stays GONE. With a reader that has no average it is
        // INVISIBLE, so it keeps its space.
        if(reader != null) {
            if (reader.hasAverageRating()){
                rb.setVisibility(View.VISIBLE);
                rb.setMax(5);
                rb.setRating(reader.getAverageRating());
            } else {
                rb.setVisibility(View.INVISIBLE);
            }
        }

        // Random requests, and requests without a reader, show the generic avatar and name.
        if(!item.isRandomRequest() && reader != null) {
            //User image
            reader.showProfilePictureIn(advImage);

            //Reader Name
            advisorName.setText(reader.getName());
        } else {
            advImage.setImageResource(R.drawable.avatar_unisex);
            advisorName.setText(mContext.getString(R.string.C5_0_random_reader));
        }

        // The trash icon is drawn above the text. Clicking it swipes the row out through the
        // listener set in initSwipeOutForItem.
        rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_trash_cancel, 0, 0);
        rightActionIcon.setText(R.string.C5_0_history_trash_text);


        // Minutes from the reader, or the backend's average reader wait time when there is no
        // reader.
        int time;
        if(reader != null) {
            time = reader.getAverageResponseTimeCalls_minutes();
        } else {
            time = BackendCalls.getAverageReaderWaitTimeCalls();
        }

        // Branches: above 720 the raw minutes go to the long format. 119 to 720 is shown in whole
        // hours by integer division, e.g. 150 gives 2 and 720 gives 12. Below 3 uses the
        // very-short text, and anything else shows minutes, e.g. 45. subText1 is hidden in every
        // branch.
        if(time > 60*12) {
            // mehr als 12h
            subText1.setVisibility(View.GONE);
            subText2.setText(String.format(AQContext.getResString(R.string.C5_0_call_history_waittime_long), time));

        } else if (time > 120 - 1) {
            // Stunden
            time = time/60;
            subText1.setVisibility(View.GONE);
            subText2.setText(String.format(AQContext.getResString(R.string.C5_0_call_history_waittime_hours_wc), time));
        } else if (time < 3) {
            subText1.setVisibility(View.GONE);
            subText2.setText(String.format(AQContext.getResString(R.string.C5_0_call_history_waittime_very_short), time));
        } else {
            subText1.setVisibility(View.GONE);
            subText2.setText(String.format(AQContext.getResString(R.string.C5_0_call_history_waittime_minutes_wc), time));
        }

        return convertView;
    }

    private View setupMissedCallView(final CallRequest item, View convertView, final Reader reader) {

        TextView advisorName =  (TextView) convertView.findViewById(R.id.call_chat_entry_advisor_name);
        TextView subText1 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext1);
        TextView subText2 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext2);
        ImageView advImage =  (ImageView) convertView.findViewById(R.id.call_chat_entry_advisior_image);
        TextView upperRightTime =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView rightActionIcon =  (TextView) convertView.findViewById(R.id.call_chat_elem_actin_right);
        View complete = convertView.findViewById(R.id.call_history_entry_complete);
        RatingBar rb =  (RatingBar) convertView.findViewById(R.id.call_chat_elem_stars);
        TextView timeText =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView noCall = (TextView) convertView.findViewById(R.id.call_history_entry_no_call);

        // Set correct view
        upperRightTime.setVisibility(View.VISIBLE);
        advisorName.setVisibility(View.VISIBLE);
        subText1.setVisibility(View.GONE);
        subText2.setVisibility(View.GONE);
        advImage.setVisibility(View.VISIBLE);

        rightActionIcon.setVisibility(View.VISIBLE);
        complete.setVisibility(View.VISIBLE);
        rb.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        noCall.setVisibility(View.GONE);
        convertView.setEnabled(true);
        convertView.setClickable(true);

        // Same reader/placeholder choice as for requested calls.
        if(!item.isRandomRequest() && reader != null) {
            //User image
            reader.showProfilePictureIn(advImage);

            //Reader Name
            advisorName.setText(reader.getName());
        } else {
            advImage.setImageResource(R.drawable.avatar_unisex);
            advisorName.setText(mContext.getString(R.string.C5_0_random_reader));
        }

        // Setvalues
        Date time = item.getCallBackTime();
        // Falls back to the end date when no callback time is set.
        if(time == null) {
            time = item.getEndDate();
        }
        timeText.setText(DateUtil.getTimeString(time, false));
        // The icon shows only its drawable here. The text set by a requested binding is cleared.
        rightActionIcon.setText("");

        // Random requests always get the active call icon. Their click sends the call action, then
        // removes the item, and asks for a reload if nothing is left.
        if(item.isRandomRequest()) {
            rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_call2, 0, 0, 0);
            rightActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onActionItemPressed(item, CallChatListener.ACTION_ID_CALL);
                    remove(item);
                    if(mListener != null && !mCallHistory.hasAnyData()) {
                        mListener.onReloadRequired();
                    }
                }
            });
        } else {
            rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_call2, 0, 0, 0);
            // A named reader is callable only when it supports calls and is online. Otherwise the
            // icon is grey and a click only shows a toast.
            if (reader != null && reader.hasCallSupport() && reader.getOnlineStatus() == Reader.Status.ONLINE) {
                rightActionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mListener.onActionItemPressed(item, CallChatListener.ACTION_ID_CALL);
                        remove(item);
                        if(mListener != null && !mCallHistory.hasAnyData()) {
                            mListener.onReloadRequired();
                        }
                    }
                });
            } else {
                rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_call2_grey, 0, 0, 0);
                rightActionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.showToast(AQContext.getContext(), R.string.C5_0_toast_reader_not_available_for_call);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Setup the call list element for previous (done) calls
     * @param item  CallRequest to be shown
     * @param convertView the View to be displayed in the listView
     * @return  A Callhistory listElement as a view
     */
    private View setupPreviousCallView(final CallRequest item, View convertView, final Reader reader) {

        TextView advisorName =  (TextView) convertView.findViewById(R.id.call_chat_entry_advisor_name);
        TextView subText1 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext1);
        TextView subText2 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext2);
        ImageView advImage =  (ImageView) convertView.findViewById(R.id.call_chat_entry_advisior_image);
        TextView upperRightTime =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView rightActionIcon =  (TextView) convertView.findViewById(R.id.call_chat_elem_actin_right);
        View complete = convertView.findViewById(R.id.call_history_entry_complete);
        RatingBar rb =  (RatingBar) convertView.findViewById(R.id.call_chat_elem_stars);
        TextView timeText =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView noCall = (TextView) convertView.findViewById(R.id.call_history_entry_no_call);

        // Set correct view
        upperRightTime.setVisibility(View.VISIBLE);
        // Previous rows show the duration in subText1 and hide subText2.
        advisorName.setVisibility(View.VISIBLE);
        subText1.setVisibility(View.VISIBLE);
        subText2.setVisibility(View.GONE);
        advImage.setVisibility(View.VISIBLE);

        rightActionIcon.setVisibility(View.VISIBLE);
        complete.setVisibility(View.VISIBLE);
        rb.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        noCall.setVisibility(View.GONE);
        convertView.setEnabled(true);
        convertView.setClickable(true);

        // Unlike the other states, the random-request flag is not checked: any previous call with
        // a reader shows that reader.
        if(reader != null) {
            //User image
            reader.showProfilePictureIn(advImage);

            //Reader Name
            advisorName.setText(reader.getName());
        } else {
            advImage.setImageResource(R.drawable.avatar_unisex);
            advisorName.setText(mContext.getString(R.string.C5_0_random_reader));
        }

        // Same callback-time-then-end-date fallback as missed rows.
        Date time = item.getCallBackTime();
        if(time == null) {
            time = item.getEndDate();
        }
        rightActionIcon.setText("");
        timeText.setText(DateUtil.getTimeString(time, false));

        // Active only if the reader can be called right now, otherwise inactive/unavailable
        if (reader != null && reader.hasCallSupport() && reader.getOnlineStatus() == Reader.Status.ONLINE){
            rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_call2, 0, 0, 0);
            rightActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A previous call is not removed after calling. It stays in the done list.
                    mListener.onActionItemPressed(item, CallChatListener.ACTION_ID_CALL);
                }
            });
        } else {
            rightActionIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_call2_grey, 0, 0, 0);
            rightActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.showToast(AQContext.getContext(), R.string.C5_0_toast_reader_not_available_for_call);
                }
            });
        }

        // Call duration
        String diffstring = DateUtil.getCallDurationString(item.getCallDuration()*1000);
        subText1.setText(diffstring);

        return convertView;
    }

    /**
     * Element to display if there are no missed, previous or requested calls
     * @param item  The CallRequest placeholder to be shown
     * @param convertView the View to be displayed in the listView
     * @return  a View created by using the given CallRequest
     */
    private View setupNoCallView(final CallRequest item, View convertView) {

        TextView advisorName =  (TextView) convertView.findViewById(R.id.call_chat_entry_advisor_name);
        TextView subText1 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext1);
        TextView subText2 =  (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext2);
        ImageView advImage =  (ImageView) convertView.findViewById(R.id.call_chat_entry_advisior_image);
        TextView upperRightTime =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView rightActionIcon =  (TextView) convertView.findViewById(R.id.call_chat_elem_actin_right);
        View complete = convertView.findViewById(R.id.call_history_entry_complete);
        RatingBar rb =  (RatingBar) convertView.findViewById(R.id.call_chat_elem_stars);
        TextView timeText =  (TextView) convertView.findViewById(R.id.call_element_time);
        TextView noCall = (TextView) convertView.findViewById(R.id.call_history_entry_no_call);

        // Set correct view
        complete.setVisibility(View.GONE);

        DebugUtils.startTimeMeasure(50); complete.setVisibility(View.INVISIBLE);
        // The placeholder text replaces the call content.
        noCall.setVisibility(View.VISIBLE);

        // View is inactive (mostly)
        convertView.setEnabled(false); convertView.setClickable(false);

        // What kind of view it there? Change according to situation
        noCall.setPaintFlags(noCall.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        // Underline and click listener are cleared on every bind, so a recycled placeholder does
        // not keep the request category's styling.
        noCall.setOnClickListener(null);
        // The category selects which empty-list text is shown. Only the requested category makes
        // the placeholder interactive.
        switch (item.getNoCallCategory()) {
            case CallRequest.CALL_CATEGORY_PREVIOUS:
                noCall.setText(R.string.C5_0_call_history_no_call_prev);
                break;
            case CallRequest.CALL_CATEGORY_MISSED:
                noCall.setText(R.string.C5_0_call_history_no_call_missed);
                break;
            case CallRequest.CALL_CATEGORY_REQUEST:
                noCall.setText(R.string.C5_0_call_history_no_call_requested);
                // The row is re-enabled only for the requested category. Its click forwards the
                // placeholder item to onElementPressed.
                convertView.setEnabled(true); convertView.setClickable(true);

                // This replaces all existing paint flags with underline plus anti-aliasing.
                // Other categories take both off again above.
                noCall.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                noCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onElementPressed(item);
                    }
                });
                break;
            default:
                // some other code is used. Invalid.
                noCall.setText(R.string.C5_0_call_history_no_call_def);
                break;
        }
            // Swipe and row click handling were already removed for placeholders in
            // initSwipeOutForItem.
            return convertView;
    }

    /**
     * v is the swipe layout whose tag holds the row, set in initSwipeOutForItem. This reveals the
     * layout that bind hid.
     */
    @Override
    public void onSwipedOut(View v) {
        ((View)v.getTag()).findViewById(R.id.swiped_out_layout).setVisibility(View.VISIBLE);
    }
}
