/*
 * Runs one chat screen, either with a known partner or with a random-chat request that may later
 * be bound to a reader. Arguments from the two static builders decide the mode in setupChatType,
 * setupView wires the input box, message list and call-to-action strip, and the loader with id 0
 * fills the adapter through the callbacks from getMessageLoader. Sending goes through
 * SendMessageManager jobs kept in mPendingMessages until the shared onMessageSendResult callbacks
 * report them finished, and cached profile credits decide whether a send is attempted at all.
 * Worker threads fetch reader data and post results to handlers bound to the thread that created
 * them, and a local broadcast receiver reloads the list when a matching push arrives between
 * onResume and onPause.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.Callbacks.BooleanCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Appirater;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.loader.ChatMessagesLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.Rating;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.IntentUtils;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.XMLHeaderFooterListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatMessageFragment extends BasicFragment implements View.OnClickListener {
    private static final String TAG = ChatMessageFragment.class.getSimpleName();

    /**
     * Marker key that both argument builders set to 1; setupChatType reads the partner and
     * random-chat keys below to choose the mode.
     */
    public static final String ARG_CHAT_FRAGMENT_ARGUMENTS = "chat_arguments";
    public static final String ARG_PARTNER_ID = "args_reader";
    public static final String ARG_RANDOM_CHAT_ID = "args_random_chat_id";
    public static final String ARG_PARTNER_Name = "args_name";
    public static final String ARG_ONLINE_STATE = "args_online_state";

    /**
     * Styles for setupCTA: SUGGESTION shows only the prompt text, WAITTIME shows the average time
     * to a reply, RATE shows the rating, favorite and call controls.
     */
    private static final int CTA_STYLE_SUGGESTION = 0;
    private static final int CTA_STYLE_WAITTIME = 1;
    private static final int CTA_STYLE_RATE = 2;

    /**
     * Set only in dedicated mode, where setupChatType creates a new User and gives it just the
     * partner's object id from the arguments.
     */
    User mPartner;
    /**
     * Set only in random mode; when it is non-null onCreateLoader builds the loader from it, and
     * onResume fetches it to check for an assigned reader.
     */
    RandomChatRequest mRandomChatRequest;
    XMLHeaderFooterListView mListView;
    ChatMessagesAdapter mAdapter;
    EditText mMessage;
    private ChatMessagesLoader mChatLoader;
    private TextView mRemainingChars_tv;
    private Uri imageAttachment;
    private String source;
    private LoaderManager.LoaderCallbacks<List<AQChatMessage>> mMessageLoaderCallbacks;
    private SwipeRefreshLayout mSwipeLayout;

    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener;
    private SendMessageManager.onMessageSendResult mMessageResults;
    /**
     * Written by the handler in refreshCTACallAction and read by the call icon's click listener;
     * true only after the reader was found online with call support.
     */
    private boolean mCallCTAenabled = false;
    /**
     * Reloads the chat when a matching push broadcast arrives; reloadContent(true) also sets
     * mNewMessageReceived, which makes onDestroy offer the rating prompt.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive Message");
            reloadContent(true);
        }
    };
    private AlertDialog mDialogLoading;
    private AlertDialog mDialogNotEnoughCredits;
    private AlertDialog mDialogCouldNotSend;
    /**
     * Starts at 500, but setupView replaces it with the backend limit before the length filter and
     * the counter are built from it.
     */
    int mMaxCharsPerMessage = 500;
    /**
     * Last visible list row, saved when the user pulls down for more messages; onLoadFinished uses
     * a positive value to pick the selection and then resets it to 0.
     */
    private int mLastVisiblePos = 0;
    /**
     * Integer.MIN_VALUE means the activity's own soft-input mode has not been saved yet;
     * setSoftInputMode saves it once and onStop restores it.
     */
    private int mOriginalSoftInputMode = Integer.MIN_VALUE;

    /**
     * Send jobs that have started but not yet reported finished; a non-empty list makes
     * hasPendingOperations return true.
     */
    private ArrayList<SendMessageManager> mPendingMessages = new ArrayList<SendMessageManager>();
    /**
     * Fixed id for the sent-message notification built in showNotification.
     */
    private static final int NOTIFICATION_ID_SEND_MESSAGE = 566;
    /**
     * Set once a push-triggered reload runs; onDestroy checks it.
     */
    private boolean mNewMessageReceived = false;
    /**
     * A message added to the adapter while the loader was running; onLoadFinished puts it back
     * after setItems replaces the adapter contents, so it is not lost from the list.
     */
    private AQChatMessage mMessageAddedBetweenStartLoadAndFinishLoad = null;
    /**
     * Three states from the background profile check in onCreate: null while it runs, then true or
     * false; sendMessage sends only when it is true.
     */
    private Boolean mIsAllowedToSendMessages = null;

    /**
     * Builds arguments for a chat with a known partner; setupChatType treats a partner id of two
     * or more characters as dedicated mode, so a shorter id falls through to random mode.
     */
    public static Bundle createNewArguments(String partnerID, String partnerName, int onlineState) {
        Bundle b = new Bundle();
        b.putString(ARG_PARTNER_ID, partnerID);
        b.putString(ARG_PARTNER_Name, partnerName);
        b.putInt(ARG_ONLINE_STATE, onlineState);
        b.putInt(ARG_CHAT_FRAGMENT_ARGUMENTS, 1);
        return b;
    }

    /**
     * Builds arguments for random mode; setupChatType applies the request id only when it has at
     * least two characters, otherwise the request has no object id.
     */
    public static Bundle createNewRandomChatArguments(String randomChatRequestObjectID) {
        Bundle b = new Bundle();
        b.putString(ARG_RANDOM_CHAT_ID, randomChatRequestObjectID);
        b.putInt(ARG_CHAT_FRAGMENT_ARGUMENTS, 1);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile check runs asynchronously; until its callback fires,
        // mIsAllowedToSendMessages stays null and a send attempt only shows a loading toast.
        AQContext.getProfile().isFillProfileDoneInBackground(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                mIsAllowedToSendMessages = success;
            }
        });

        // One callback object is shared by every SendMessageManager this fragment starts, retries
        // included, so each handler works on the manager it is given.
        mMessageResults = new SendMessageManager.onMessageSendResult() {

            @Override
            public void onMessageSend(SendMessageManager smm, AQChatMessage sendMessage) {
                // Cached credits drop at once by the random or dedicated price, then the balance
                // is refreshed from the backend.
                AQContext.getProfile().reduceLocalCreditsBecauseOfChatMessage(isInRandomMode());
                AQContext.getProfile().refreshLocalCreditsInBackground(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        // The remaining-messages line is rewritten only when the handler's what
                        // value is not above the cached credit count.
                        if (msg.what <= AQContext.getProfile().getCredits_cached()) {
                            updateRemainingMessages();
                        }
                        return true;
                    }
                });
                // Same price choice as in onClick and updateRemainingMessages; the toast shows the
                // price of the message just sent.
                int costs;
                if (isInRandomMode()) {
                    costs = BackendCalls.getCostsFor1ChatRandom();
                } else {
                    costs = BackendCalls.getCostsFor1ChatDedicated();
                }
                ViewUtils.showToast(getActivity(), R.string.E2_0_toast_message_send_wc, String.valueOf(costs));
                // Every successful send also posts the wait-time notification.
                ChatMessageFragment.this.showNotification();
            }

            @Override
            public void onNotEnoughCredits(SendMessageManager smm) {
                showDialogNotEnoughCredits(true);

            }

            @Override
            public void onUnknownError(SendMessageManager smm) {
                // Offline failures only show the network alert; otherwise the same manager goes
                // back to sendMessage, which skips building a new message and sends it again.
                if (!Utils.isNetworkOnline()) {
                    ViewUtils.showNetworkErrorAlert(getActivity());
                } else {
                    // unknown error, try again
                    ChatMessageFragment.this.sendMessage(smm);
                }
            }

            @Override
            public void finished(SendMessageManager smm) {
                // The job leaves the pending list, the sending dialog is dismissed, and the list
                // is redrawn and jumped to the end without animation.
                mPendingMessages.remove(smm);
                showDialogSendingMessage(false);
                mAdapter.notifyDataSetChanged();

                if (isInRandomMode()) {
                    registerBroadcastReceiver();
                }
                setListviewToEnd(false);

                try {
                    // A parse failure while recording the last reader is only printed and does not
                    // undo the finished send.
                    AQContext.getProfile().getMyself().setLastReader(mPartner);
                } catch (AQParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void finallyFailedSending(SendMessageManager smm) {
                // Shows the send-failed dialog, which only offers cancel; the job is not sent
                // again from here.
                showDialogCouldNotSend(smm);
            }
        };
        // Pulling down saves the last visible row before asking for more messages, so
        // onLoadFinished can choose where to place the list.
        mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ChatMessageFragment.this.mLastVisiblePos = mListView.getLastVisiblePosition();
                loadNextMessages();
            }
        };
    }

    /**
     * Uses the partner's average chat waiting time when it is known and not negative, otherwise
     * the backend average, formatted as hours and minutes for the notification text.
     */
    private void showNotification() {
        Log.d(TAG, "showNotification: notification for message send");
        // -1 marks that no reader-specific time was found, so the backend value is used in random
        // mode or when the partner yields no reader.
        int waitTime = -1;
        if (mPartner != null) {
            Reader r = mPartner.getAsReader();
            if (r != null) {
                waitTime = r.getAverageWaitingTimeChat();
            }
        }
        if (waitTime < 0) {
            waitTime = BackendCalls.getAverageReaderWaitTimeChat();
        }
        String text = String.format(AQContext.getResString(R.string.notification_message_send_wc), DateUtil.getHourMinTimeAsSting(waitTime));
        ViewUtils.showDefaultExpandableNotification(null, AQContext.getResStringWC(R.string.notification_title_wc, R.string.app_name), text, NOTIFICATION_ID_SEND_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chat mode is set before the layout is inflated, so mPartner or mRandomChatRequest
        // already exists when setupView and the loader callbacks read them.
        setupChatType(getArgs());
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Each call creates one of mPartner and mRandomChatRequest: a partner id of at least two
     * characters gives dedicated mode, anything else gives a random request. Example:
     * ARG_PARTNER_ID "ab" creates a User with that id, while a missing partner id with
     * ARG_RANDOM_CHAT_ID "r" creates a RandomChatRequest with no object id. With no arguments at
     * all the fragment also starts in random mode.
     */
    private void setupChatType(Bundle args) {
        if (args != null) {
            String userID = args.getString(ARG_PARTNER_ID);
            if (userID != null && userID.length() >= 2) {
                mPartner = new User();
                mPartner.setObjectId(userID);
            } else {
                String randID = args.getString(ARG_RANDOM_CHAT_ID);
                mRandomChatRequest = new RandomChatRequest();
                if (randID != null && randID.length() >= 2) {
                    mRandomChatRequest.setObjectId(randID);
                }
            }
        } else {
            mRandomChatRequest = new RandomChatRequest();
        }
    }

    /**
     * Looks up the list view itself when setupView has not run yet, and does nothing when there is
     * no view or the adapter is empty; smooth uses an animated scroll, otherwise the selection
     * jumps.
     */
    private void setListviewToEnd(boolean smooth) {
        if (mListView == null) {
            if (getView() == null) {
                return;
            }
            mListView = (XMLHeaderFooterListView) getView().findViewById(R.id.messagesListView);
        }
        if (mAdapter != null && mAdapter.getCount() > 0) {
            if (smooth) {
                mListView.smoothScrollToPosition(mAdapter.getCount());
            } else {
                mListView.setSelection(mAdapter.getCount());
            }
        }
    }

    @Override
    public void onDestroy() {
        // The rating prompt appears only if a push-triggered reload happened during this
        // fragment's life.
        super.onDestroy();

        if (mNewMessageReceived) {
            Appirater.showRateDialog(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the saved mode only if setSoftInputMode recorded one, so an onStop without a
        // prior onStart leaves the window alone.
        if (mOriginalSoftInputMode != Integer.MIN_VALUE) {
            getActivity().getWindow().setSoftInputMode(mOriginalSoftInputMode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resize mode makes the window shrink when the keyboard opens, which is the change the
        // list's size listener in setupView reacts to.
        setSoftInputMode();
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // All view wiring is in setupView, which needs getView() to be non-null.
        setupView();
    }

    /**
     * Order matters here: the backend character limit is read before the length filter is built
     * from it, and the adapter exists before the first load so onLoadFinished has a place for
     * messages. When offline it shows the network alert and skips the CTA setup, the first load
     * and the background reader fetch, but the swipe layout and the remaining-messages line are
     * still set up.
     */
    private void setupView() {
        if (getView() != null) {
            mListView = (XMLHeaderFooterListView) getView().findViewById(R.id.messagesListView);
            mMaxCharsPerMessage = BackendCalls.getChatCharRestrictionNumber();
            getView().findViewById(R.id.send_button).setOnClickListener(this);
            mRemainingChars_tv = (TextView) getView().findViewById(R.id.chat_remaining_chars);
            mMessage = (EditText) getView().findViewById(R.id.chat_message_text);

            // Runs on every size change of the list; only a shrink of more than 200 pixels, as
            // when the keyboard opens in resize mode, moves the selection.
            mListView.setOnSizeChangedListerner(new XMLHeaderFooterListView.OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    int lastVisPos = mListView.getLastVisiblePosition();
                    // Example: oldh 1800 and h 1100 differ by 700, so the list moves; if the last
                    // visible position minus one is at least the adapter count it jumps to the
                    // end, otherwise it selects the row just above the last visible one.
                    if (oldh - h > 200) {
                        if ((lastVisPos - 1) >= mAdapter.getCount()) {
                            setListviewToEnd(false);
                        } else {
                            mListView.setSelection(mListView.getLastVisiblePosition() - 1);
                        }
                    }
                }
            });

            // The length filter cuts typed or pasted text at the limit, so the counter never shows
            // more than the limit.
            mMessage.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(mMaxCharsPerMessage)
            });
            mMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Runs before each change: when the text is already at the limit the user gets
                    // a toast, since the filter drops further input without notice.
                    if (s.length() >= mMaxCharsPerMessage) {
                        ViewUtils.showToast(getActivity(), R.string.E2_0_chat_max_text_size);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Counter shows the current length over the limit, for example 12/500.
                    mRemainingChars_tv.setText(String.valueOf(s.length()) + "/" + String.valueOf(mMaxCharsPerMessage));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Counter state before any typing.
            mRemainingChars_tv.setText(String.valueOf("0/" + String.valueOf(mMaxCharsPerMessage)));
            // The adapter gets the partner and this fragment; in random mode mPartner is null
            // here.
            mAdapter = new ChatMessagesAdapter(getActivity(), mPartner, getFragmentManager(), this);
            mListView.setAdapter(mAdapter);

            getView().findViewById(R.id.attachment).setOnClickListener(this);
            getView().findViewById(R.id.attachment_preview).setOnClickListener(this);
            // load fader
            ImageView fader = (ImageView) getView().findViewById(R.id.faderImage);
            // Fade image built from the background drawable at twice the action bar height.
            fader.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(),
                    R.drawable.background),
                    ViewUtils.getActionBarSize(getActivity()) * 2, 0, true, 0.5f, 1));

            // Offline, the chat stays empty until a later reload, such as the one the send button
            // starts when no loader exists yet.
            if (!Utils.isNetworkOnline()) {
                ViewUtils.showNetworkErrorAlert(getActivity());
            } else {
                // The suggestion strip stays until onLoadFinished picks a style from the first
                // loaded message.
                setupCTA(CTA_STYLE_SUGGESTION);
                reloadContent(false);

                fillDataInBackground();
            }

            mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            mSwipeLayout.setOnRefreshListener(mSwipeRefreshListener);
            mSwipeLayout.setColorScheme(R.color.textcolor_title, android.R.color.holo_red_light, android.R.color.holo_orange_dark, android.R.color.holo_orange_light);
            // Needs getView(), so it runs inside this block; it also runs when offline.
            updateRemainingMessages();
        }

    }

    /**
     * The original mode is saved only on the first call, so later onStart calls don't overwrite it
     * with the resize mode set here.
     */
    private void setSoftInputMode() {
        if (mOriginalSoftInputMode == Integer.MIN_VALUE) {
            mOriginalSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Shows how many messages the cached credits pay for at the current mode's price, by integer
     * division; for example 250 credits at a price of 100 show 2.
     */
    private void updateRemainingMessages() {
        int costs;
        if (isInRandomMode()) {
            costs = BackendCalls.getCostsFor1ChatRandom();
        } else {
            costs = BackendCalls.getCostsFor1ChatDedicated();
        }
        int remainingMessages = AQContext.getProfile().getCredits_cached() / costs;
        // Needs the fragment's view, so callers must run after the view exists.
        TextView remainingMessagesText = (TextView) getView().findViewById(R.id.chat_remaining_msg_wc);
        remainingMessagesText.setText(String.format(AQContext.getResString(R.string.E2_0_chat_remaining_messages_wc), remainingMessages));
    }

    /**
     * Reconfigures the strip under the chat for one style; each case sets the visibility of all
     * six views, so switching styles leaves nothing visible from the previous one. It does nothing
     * without a view, and an unknown style only reapplies the fonts.
     */
    private void setupCTA(int styleID) {
        if (getView() != null) {
            ImageView iv_cta = (ImageView) getView().findViewById(R.id.chat_cta_iv);
            ImageView iv_cta_clock = (ImageView) getView().findViewById(R.id.chat_cta_clock);
            TextView tv_cta_top = (TextView) getView().findViewById(R.id.chat_cta_tv_top);
            TextView tv_cta_bottom = (TextView) getView().findViewById(R.id.chat_cta_tv_bottom);
            CheckBox iv_cta_fav = (CheckBox) getView().findViewById(R.id.chat_cta_cb_fav);
            final RatingBar rb_cta = (RatingBar) getView().findViewById(R.id.chat_cta_rb_top);
            switch (styleID) {
                case CTA_STYLE_SUGGESTION:
                    iv_cta.setVisibility(View.GONE);
                    rb_cta.setVisibility(View.GONE);
                    iv_cta_clock.setVisibility(View.GONE);
                    iv_cta_fav.setVisibility(View.GONE);
                    tv_cta_top.setVisibility(View.VISIBLE);
                    tv_cta_bottom.setVisibility(View.GONE);
                    tv_cta_top.setText(R.string.E2_0_chat_cta_suggestion);
                    tv_cta_top.setTextAppearance(getActivity(), R.style.AQ_Text_NL_30_DarkButtonColor);
                    // Clears the underline that the rate style adds to the bottom text.
                    tv_cta_bottom.setPaintFlags(0);
                    break;
                case CTA_STYLE_WAITTIME:
                    iv_cta.setVisibility(View.GONE);
                    rb_cta.setVisibility(View.GONE);
                    iv_cta_fav.setVisibility(View.GONE);
                    tv_cta_top.setVisibility(View.VISIBLE);
                    tv_cta_bottom.setVisibility(View.VISIBLE);
                    iv_cta_clock.setVisibility(View.VISIBLE);
                    iv_cta.setImageResource(R.drawable.btn_time);
                    tv_cta_top.setText(R.string.E2_0_chat_cta_average_time);
                    tv_cta_top.setTextAppearance(getActivity(), R.style.AQ_Text_NL_30_DarkButtonColor);
                    // Same fallback as in showNotification: the reader's own average, else the
                    // backend average when the value is negative.
                    int waitTime = -1;
                    if (mPartner != null) {
                        Reader r = mPartner.getAsReader();
                        if (r != null) {
                            waitTime = r.getAverageWaitingTimeChat();
                        }
                    }
                    if (waitTime < 0) {
                        waitTime = BackendCalls.getAverageReaderWaitTimeChat();
                    }
                    String text = DateUtil.getHourMinTimeAsSting(waitTime);
                    tv_cta_bottom.setText(text);
                    tv_cta_bottom.setTextAppearance(getActivity(), R.style.AQ_Text_NL_26_DarkButtonColor);
                    // Paint flags 0 clear the underline that CTA_STYLE_RATE sets.
                    tv_cta_bottom.setPaintFlags(0);
                    iv_cta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    break;
                case CTA_STYLE_RATE:
                    iv_cta_clock.setVisibility(View.GONE);
                    // The call icon appears only when calling is enabled in the preferences;
                    // refreshCTACallAction then sets it coloured or grey by the reader's state.
                    if (Prefs.isCallEnabled()) {
                        iv_cta.setVisibility(View.VISIBLE);
                    } else {
                        iv_cta.setVisibility(View.GONE);
                    }
                    iv_cta_fav.setVisibility(View.VISIBLE);
                    // Toggling favorite also writes the rating, because saveFeedback writes both
                    // from the current widgets.
                    iv_cta_fav.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Track.sendEvent("feedback", "Favourite changed from chat");
                            Track.sendEvent("action", "set favourite reader");
                            saveFeedback();
                        }
                    });
                    rb_cta.setVisibility(View.VISIBLE);
                    rb_cta.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            // don't allow zero stars
                            if (rating < 1) {
                                // Setting progress to 1 forces at least one step before
                                // saveFeedback reads the progress value.
                                rb_cta.setProgress(1);
                            }
                            Track.sendEvent("action", "rate reader");
                            Track.sendEvent("feedback", "Rating changed from chat");
                            saveFeedback();
                        }
                    });
                    tv_cta_top.setVisibility(View.GONE);
                    tv_cta_bottom.setVisibility(View.VISIBLE);
                    iv_cta.setImageResource(R.drawable.btn_call2);
                    tv_cta_bottom.setText(AQContext.getResString(R.string.E2_0_chat_cta_update_user));
                    tv_cta_bottom.setTextAppearance(getActivity(), R.style.AQ_Text_NL_20_DarkButtonColor);
                    // The underline marks the bottom text as a link that saves the current
                    // feedback when tapped.
                    tv_cta_bottom.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    tv_cta_bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveFeedback();
                        }
                    });

                    // Starts the asynchronous online and call-support check that sets
                    // mCallCTAenabled and the icon image.
                    refreshCTACallAction();
                    iv_cta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing happens in random mode; with a partner, the call screen
                            // opens only after refreshCTACallAction has found an online reader
                            // with call support.
                            if (mPartner != null) {
                                if (mCallCTAenabled) {
                                    Bundle args = CallSearchingFrag.createArguments(mPartner.getAsReader());
                                    showFragment(CallSearchingFrag.class, args);
                                } else {
                                    ViewUtils.showToast(AQContext.getContext(), R.string.C5_0_toast_reader_not_available_for_call);
                                }
                            }
                        }
                    });
                    break;
            }
            // Fonts are applied to both texts after every style change.
            ViewUtils.setFonts(tv_cta_bottom);
            ViewUtils.setFonts(tv_cta_top);
        }
    }

    /**
     * The worker thread calls getAsReader away from the calling thread, then the handler reads the
     * reader, its rating and favorite, and fills the rating bar, favorite box and action bar. In
     * random mode the handler changes nothing.
     */
    private void fillDataInBackground() {
        final RatingBar rateReaderBar = (RatingBar) getView().findViewById(R.id.chat_cta_rb_top);
        final CheckBox favReader = (CheckBox) getView().findViewById(R.id.chat_cta_cb_fav);
        // Handler(Callback) binds to the looper of the thread that creates it, so the callback
        // runs on the thread that called this method, here the one running setupView.
        final Handler finished = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (mPartner != null) {
                    Reader reader = mPartner.getAsReader();
                    if (reader != null) {
                        Rating rating = null;
                        if (reader != null) {
                            // Stored stars are shown on a five-step bar; the bar is left as is
                            // when no rating exists.
                            rating = reader.getMyRating(true);
                            if (rating != null) {
                                rateReaderBar.setMax(5);
                                rateReaderBar.setRating(rating.getRating());
                            }
                            // The favorite box is set only when a feedback object exists.
                            Favorite fav = reader.getMyFeedback(true);
                            if (fav != null) {
                                favReader.setChecked(fav.isFavorite());
                            }
                        }
                        String uri = reader.getProfilePictureUrl();
                        // An empty picture URL falls back to an icon name: gender 1 gives
                        // female_icon, 2 gives male_icon, and any other value or a failing
                        // getGender keeps unisex_icon.
                        if (uri == null || uri.length() < 1) {
                            uri = "unisex_icon";
                            try {
                                switch (reader.getGender()) {
                                    case 1:
                                        uri = "female_icon";
                                        break;
                                    case 2:
                                        uri = "male_icon";
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Replaces the placeholder style from getActionbarStyle with the reader's
                        // picture and name.
                        setActionbarStyle(new ActionbarStyle(true, uri, mPartner.getAsReader().getName(), ActionbarStyle.RIGHT_BUTTON_SETTINGS, ActionbarStyle.TEXT_STYLE_APPLE));

                    }
                }
                return false;
            }
        });

        new Thread(new Runnable() {

            @Override
            public void run() {
                int i = 0;
                if (mPartner != null) {
                    mPartner.getAsReader();
                }
                if (i == 0) {
                    Logg.d(TAG, "Reader could not be found");
                }
                // Posts once per call, with or without a partner, so the handler always runs.
                finished.sendEmptyMessage(0);

            }
        }).start();
    }

    /**
     * Writes the rating and the favorite flag together from the current widget state, reusing the
     * user's existing Rating and Favorite for this reader or creating new ones tied to the current
     * user and reader. It does nothing in random mode or when the partner yields no reader.
     */
    private void saveFeedback() {
        if (mPartner != null) {
            Reader reader = mPartner.getAsReader();
            if (reader != null) {
                final RatingBar rateReaderBar = (RatingBar) getView().findViewById(R.id.chat_cta_rb_top);
                rateReaderBar.setMax(5);
                final CheckBox favReader = (CheckBox) getView().findViewById(R.id.chat_cta_cb_fav);

                Rating rating = reader.getMyRating(false);
                if (rating == null) {
                    rating = new Rating();
                    rating.setMeAsUser();
                    rating.setReader(reader);
                }
                Favorite fav = reader.getMyFeedback(false);
                if (fav == null) {
                    fav = new Favorite();
                    fav.setMeAsUser();
                    fav.setReader(reader);
                }

                // The rating value is the bar's progress, on the 0 to 5 scale set above.
                rating.setRating(rateReaderBar.getProgress());
                fav.setFavorite(favReader.isChecked());
                // Both objects are saved every time, whichever control changed.
                rating.saveEventually();
                fav.saveEventually();
            }
        }
    }

    /**
     * Initial action bar: the partner name from the arguments, or the random-reader header when it
     * is missing or empty, always with the unisex icon until fillDataInBackground replaces the
     * style.
     */
    @Override
    public ActionbarStyle getActionbarStyle() {
        Bundle b = getArgs();
        String name = "";
        if (b != null) {
            name = b.getString(ARG_PARTNER_Name, "");
        }
        if (name == null || name.length() < 1) {
            name = AQContext.getResString(R.string.E2_0_chat_header_random_reader);
        }
        return new ActionbarStyle(true, "unisex_icon", name, ActionbarStyle.RIGHT_BUTTON_SETTINGS, ActionbarStyle.TEXT_STYLE_APPLE);
    }

    /**
     * Opens the partner's details, preferring the reader object id and falling back to the user
     * id; an empty id is passed when neither exists. In random mode the click does nothing.
     */
    @Override
    public void executeActionbarClick() {
        String partnerID = "";
        if (mPartner != null) {
            Reader reader = mPartner.getAsReader();
            if (reader != null) {
                partnerID = reader.getObjectId();
            } else {
                AQUser aqu = mPartner.getAQUser();
                if (aqu == null) {
                    Logg.w(TAG, "executeActionbarClick(): User is not a reader and not a AQuser? should not happen!");
                } else {
                    partnerID = aqu.getObjectId();
                }
            }
            Bundle args = ReaderDetailsFragment.createArguments(partnerID, false);
            showFragment(ReaderDetailsFragment.class, args);
        }
    }

    @Override
    public void onClick(View v) {
        boolean enoughCredits = false;
        switch (v.getId()) {
            case R.id.send_button:
                // Before the first loader exists, pressing send starts loading instead of sending,
                // and the typed text stays in the box.
                if (mChatLoader == null) {
                    reloadContent(false);
                } else {
                    int costs;
                    if (isInRandomMode()) {
                        costs = BackendCalls.getCostsFor1ChatRandom();
                    } else {
                        costs = BackendCalls.getCostsFor1ChatDedicated();
                    }
                    // Cached credits are compared with one message's price; for example, 80
                    // credits against a price of 100 send nothing.
                    if (AQContext.getProfile().getCredits_cached() >= costs) {
                        enoughCredits = true;
                    }
                    if (enoughCredits) {
                        if (isInRandomMode()) {
                            Track.sendEvent("button", "ask random question");
                        } else {
                            Track.sendEvent("button", "ask question");
                        }
                        sendMessage(null);
                    }
                    // Checked again after the send attempt from the cached value; in the
                    // 80-credits example this opens the get-more-chats dialog.
                    if (AQContext.getProfile().getCredits_cached() < costs) {
                        executeCommand(MainActivity.COMMAND_SHOW_DIALOG_GET_MORE_CHATS, null);
                    }
                }

                break;
            case R.id.attachment:
                chooseAttachment();
                break;
            case R.id.attachment_preview:
                openRemoveAttachmentDialog();
                break;
        }
    }

    /**
     * Passing null builds a new message from the input box; passing an existing manager sends it
     * again unchanged. Either way the manager joins mPendingMessages and is sent with the shared
     * callbacks, but only after the profile check has answered true; false opens the profile
     * screen instead.
     */
    private void sendMessage(SendMessageManager theOldMessageManager) {
        // null means the profile check from onCreate has not answered yet.
        if (mIsAllowedToSendMessages == null) {
            ViewUtils.showToast(getActivity(), R.string.loading_chat_toast);
        } else if (!mIsAllowedToSendMessages) {
            ViewUtils.showToast(getActivity(), R.string.toast_please_fill_profile);
            showFragment(ProfileFragment.class, null);
        } else {
            SendMessageManager messageManager = theOldMessageManager;
            String msgTextToSend = mMessage.getText().toString().trim();
            if (messageManager == null) {
                // Blank text with no attachment, or with an attachment whose URI string is shorter
                // than two characters, sends nothing.
                if (TextUtils.isEmpty(msgTextToSend) && (imageAttachment == null || imageAttachment.toString().length() < 2)) {
                    return;
                }
                messageManager = new SendMessageManager(getActivity(), mRandomChatRequest, mPartner, msgTextToSend, imageAttachment, source);
                // Input and attachment are cleared right after the manager took them, so the next
                // message starts empty.
                imageAttachment = null;
                mMessage.setText("");

                if (getView() != null) {
                    ImageView attachments_preview = (ImageView) getView().findViewById(R.id.attachment_preview);
                    attachments_preview.setImageBitmap(null);
                    attachments_preview.setVisibility(View.INVISIBLE);
                }
                ViewUtils.forceKeyboardClose(getActivity());
                ViewUtils.closeKeyboard(getActivity(), getActivity().findViewById(android.R.id.content));

                // The wait-time strip, the refreshed remaining-messages line and the message at
                // index 0 appear before the backend answers.
                setupCTA(CTA_STYLE_WAITTIME);
                updateRemainingMessages();
                mAdapter.add(0, messageManager.getMessage());
                // A running load would replace the adapter contents, so the message is kept for
                // onLoadFinished to add again.
                if (mChatLoader.isStarted()) {
                    mMessageAddedBetweenStartLoadAndFinishLoad = messageManager.getMessage();
                }
            } else {
                Logg.d(TAG, "");
            }
            mPendingMessages.add(messageManager);
            messageManager.sendMessage(mMessageResults);
        }
    }

    /**
     * Only the yes button clears the attachment and hides its preview; no just closes the dialog.
     */
    private void openRemoveAttachmentDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        imageAttachment = null;
                        ImageView attachments = (ImageView) getView().findViewById(R.id.attachment_preview);
                        attachments.setImageBitmap(null);
                        attachments.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
        ab.setTitle(getString(R.string.E2_0_remove_attachment_title));
        ab.setMessage(getString(R.string.E2_0_remove_attachment_text));
        ab.setPositiveButton(getString(android.R.string.yes), listener);
        ab.setNegativeButton(getString(android.R.string.no), listener);
        ab.show();
    }

    /**
     * Gallery is the positive button and camera the neutral one; the picked image comes back
     * through onActivityResult.
     */
    private void chooseAttachment() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        IntentUtils.startGalleryIntent(ChatMessageFragment.this);
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        IntentUtils.startCameraIntent(ChatMessageFragment.this);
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

    /**
     * Only a successful result with a file changes the attachment; the request code decides
     * whether source is Camera or PhotoLibrary, and both are passed to the next
     * SendMessageManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            File f = IntentUtils.getFileFromIntentResult(getActivity(), data, requestCode);
            if (f != null) {
                Uri uri = Uri.fromFile(f);
                source = IntentUtils.isFromCamera(requestCode) ? "Camera" : "PhotoLibrary";
                if (uri == null) {
                    imageAttachment = null;
                } else {
                    imageAttachment = uri;
                    if (getView() != null) {
                        ImageView attachments = (ImageView) getView().findViewById(R.id.attachment_preview);
                        ImageView attachments_preview = (ImageView) getView().findViewById(R.id.attachment_preview);
                        attachments_preview.setVisibility(View.VISIBLE);
                        // The preview keeps its current measured size.
                        ViewGroup.LayoutParams params = attachments.getLayoutParams();
                        params.height = attachments.getHeight();
                        params.width = attachments.getWidth();
                        attachments_preview.setLayoutParams(params);
                        // Universal Image Loader loads the preview from the file URI
                        // asynchronously.
                        ImageLoader.getInstance().displayImage(imageAttachment.toString(), attachments_preview);
                    }
                }
            }
        }
    }

    /**
     * Clears the kept message, then creates loader 0 on first use or restarts it; fromPush marks a
     * partner message for the rating prompt in onDestroy. It does nothing while detached from an
     * activity.
     */
    private void reloadContent(boolean fromPush) {
        if (getActivity() != null) {
            mMessageAddedBetweenStartLoadAndFinishLoad = null;
            Loader l = getLoaderManager().getLoader(0);
            if (l == null) {
                getLoaderManager().initLoader(0, null, getMessageLoader());
            } else {
                l.startLoading();
            }
            if (fromPush) {
                mNewMessageReceived = true;
            }
        }
    }

    /**
     * With fewer than three messages only the swipe spinner is stopped. Otherwise the progress row
     * is shown and the loader is told to load its next page before restarting; onLoadFinished
     * hides the row again. If no loader exists yet, a first load starts instead.
     */
    private void loadNextMessages() {
        if (getActivity() != null) {
            if (mAdapter.getCount() < 3) {
                mSwipeLayout.setRefreshing(false);
            } else {
                showLoadNextMessagesProcess(true);
                Loader l = getLoaderManager().getLoader(0);
                if (l == null) {
                    getLoaderManager().initLoader(0, null, getMessageLoader());
                } else {
                    mChatLoader.setLoadNextMessages();
                    l.startLoading();
                }
            }
        }
    }

    /**
     * Needs the fragment's view; callers run while the view exists.
     */
    private void showLoadNextMessagesProcess(boolean show) {
        View progress = getView().findViewById(R.id.chat_loading_older_messages_layout);
        if (show) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * A worker thread posts 1 when the reader supports calls and is online, and 0 in every other
     * case, including no partner or an exception. The handler sets mCallCTAenabled and the
     * coloured or grey icon, and ignores any exception, such as one from a missing view.
     */
    private void refreshCTACallAction() {
        Handler hand = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {
                    ImageView iv_cta = (ImageView) getView().findViewById(R.id.chat_cta_iv);
                    if (msg.what == 0) {
                        mCallCTAenabled = false;
                        iv_cta.setImageResource(R.drawable.btn_call2_grey);
                    } else {
                        mCallCTAenabled = true;
                        iv_cta.setImageResource(R.drawable.btn_call2);
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mPartner != null) {
                        Reader reader = mPartner.getAsReader();
                        if (reader != null) {
                            if (reader.hasCallSupport() && (reader.getOnlineStatus() == Reader.Status.ONLINE)) {
                                hand.sendEmptyMessage(1);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {

                }
                hand.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming drops any message kept for re-adding.
        mMessageAddedBetweenStartLoadAndFinishLoad = null;
        // In random mode the request and its reader are fetched on a worker thread each time the
        // screen resumes; once a reader is assigned, the handler opens a dedicated chat with that
        // reader's user id, name and online state 1. Without a reader nothing changes, and fetch
        // failures are only printed.
        if (mRandomChatRequest != null) {
            final Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // The random chat is left with the go-back command before the dedicated chat
                    // opens.
                    executeCommand(MainActivity.COMMAND_GO_BACK, null);
                    showFragment(ChatMessageFragment.class, msg.getData());
                    return false;
                }
            });
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mRandomChatRequest.fetch();
                        Reader re = mRandomChatRequest.getReader();
                        if (re != null) {
                            re.fetch();
                            Bundle args = createNewArguments(re.getUser().getObjectId(), re.getName(), 1);
                            Message msg = new Message();
                            msg.setData(args);
                            handler.sendMessage(msg);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Paired with the unregister in onPause, so pushes reload this chat only while it is
        // resumed.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    private void registerBroadcastReceiver() {
        if (mPartner != null) {
            // The receiver matches only ACTION_GET_CONTENT intents for adviqo://chat with the
            // literal path /sender/<partner id>. Messages from other senders do not reload
            // this chat.
            IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
            filter.addDataScheme("adviqo");
            filter.addDataAuthority("chat", null);
            filter.addDataPath("/sender/" + mPartner.getObjectId(), PatternMatcher.PATTERN_LITERAL);

            // Only dedicated chats register, because the filter path needs the partner id.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * Built once and reused; the user cannot cancel it, and any error while showing or dismissing
     * is only printed.
     */
    private void showDialogSendingMessage(boolean show) {
        try {
            if (mDialogLoading == null) {
                AlertDialog.Builder abb = new AlertDialog.Builder(getActivity());
                abb.setCancelable(false);
                abb.setTitle("Sending message, please wait...");
                mDialogLoading = abb.create();
            }
            if (show) {
                mDialogLoading.show();
            } else {
                mDialogLoading.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an attached activity; the dialog is built once and its ok button only closes it.
     */
    private void showDialogNotEnoughCredits(boolean show) {
        if (getActivity() != null) {
            if (mDialogNotEnoughCredits == null) {
                AlertDialog.Builder abb = new AlertDialog.Builder(getActivity());
                abb.setCancelable(false);
                abb.setTitle("Payment failed, not enought credits");
                abb.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                mDialogNotEnoughCredits = abb.create();
            }
            if (show) {
                mDialogNotEnoughCredits.show();
            } else {
                mDialogNotEnoughCredits.dismiss();
            }
        }
    }

    /**
     * A new non-cancelable dialog is created for each final failure and kept in
     * mDialogCouldNotSend; errors while showing it are printed.
     */
    private void showDialogCouldNotSend(final SendMessageManager smm) {
        try {
            AlertDialog.Builder abb = new AlertDialog.Builder(getActivity());
            abb.setCancelable(false);
            abb.setTitle(getString(R.string.E2_0_send_failed_title));
            abb.setMessage(getString(R.string.E2_0_sending_failed_text));
            abb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            mDialogCouldNotSend = abb.create();
            mDialogCouldNotSend.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the swipe spinner runs or a send job has not finished; it reads mSwipeLayout,
     * which setupView assigns.
     */
    public boolean hasPendingOperations() {
        return mSwipeLayout.isRefreshing() || (mPendingMessages != null && mPendingMessages.size() > 0);
    }

    /**
     * Random mode means no partner but a request.
     */
    public boolean isInRandomMode() {
        return (mPartner == null && mRandomChatRequest != null);
    }

    /**
     * Builds the loader callbacks once and returns the same object on later calls.
     */
    public LoaderManager.LoaderCallbacks<List<AQChatMessage>> getMessageLoader() {
        if (mMessageLoaderCallbacks == null) {
            mMessageLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<AQChatMessage>>() {

                @Override
                public Loader<List<AQChatMessage>> onCreateLoader(int id, Bundle args) {
                    // A random request takes precedence; the loader is kept in mChatLoader, which
                    // onClick, sendMessage and loadNextMessages use.
                    if (mRandomChatRequest != null) {
                        mChatLoader = new ChatMessagesLoader(getActivity(), mRandomChatRequest);
                    } else {
                        mChatLoader = new ChatMessagesLoader(getActivity(), mPartner);
                    }
                    return mChatLoader;
                }

                @Override
                public void onLoadFinished(Loader<List<AQChatMessage>> loader, List<AQChatMessage> data) {
                    // Results that arrive after the view is gone are ignored.
                    if (getView() != null) {
                        showLoadNextMessagesProcess(false);
                        mSwipeLayout.setRefreshing(false);
                        if (isInRandomMode()) {
                            if (data != null) {
                                // Random-mode results are sorted newest first by creation date, an
                                // undated message going after a dated one, and the adapter is
                                // emptied before the new list is applied.
                                Collections.sort(data, new Comparator<AQChatMessage>() {

                                    @Override
                                    public int compare(AQChatMessage lhs, AQChatMessage rhs) {
                                        if (lhs == null || rhs == null) {
                                            return 0;
                                        }
                                        // newest first
                                        Date d1 = rhs.getCreatedAt();
                                        Date d2 = lhs.getCreatedAt();
                                        if (d1 == null) {
                                            return -1;
                                        } else if (d2 == null) {
                                            return 1;
                                        }
                                        return d1.compareTo(d2);
                                    }
                                });
                            }

                            mAdapter.setItems(null);
                        }
                        getView().findViewById(R.id.progress).setVisibility(View.GONE);
                        if (mPartner != null) {
                            // Opening the chat clears the stored push count for this partner.
                            PushPreferences.clearChatCount(mPartner.getObjectId());
                        }
                        // A list that is the same object as the adapter's items only triggers the
                        // redraw below.
                        if (data != null && data != mAdapter.getItems()) {
                            int posToEntry = 0;
                            boolean adjustCTA = true;
                            if (loader instanceof ChatMessagesLoader) {
                                ChatMessagesLoader loa = (ChatMessagesLoader) loader;
                                // The loader's start point picks the mode: above 0 appends the
                                // page, below 1 replaces the list, and above 1 also keeps the
                                // current strip and, for an empty page, shows the no-more-messages
                                // toast. Example: start point 1 appends but still updates the
                                // strip.
                                posToEntry = loa.getLoaderStartPoint();
                                if (loa.getLoaderStartPoint() > 1) {
                                    adjustCTA = false;
                                    if (data.size() < 1) {
                                        ViewUtils.showToast(getActivity(), R.string.E2_0_chat_no_more_messages_toast);
                                    }
                                }
                                if (posToEntry > 0) {
                                    mAdapter.addAll(data);
                                }
                            }
                            if (posToEntry < 1) {
                                mAdapter.setItems(data);
                            }

                            // After a pull-down with more than 20 rows, the selection moves to
                            // position data.size(), the number of rows just loaded, and the saved
                            // position is cleared; otherwise the list scrolls smoothly to the end.
                            if (mLastVisiblePos > 0 && mAdapter.getCount() > 20) {
                                mListView.setSelection(data.size());
                                mLastVisiblePos = 0;
                            } else {
                                setListviewToEnd(true);
                            }
                            if (adjustCTA) {
                                if (data != null && data.size() >= 1) {
                                    // The first message's sender picks the strip: the current
                                    // user's own message shows the wait time, a partner message
                                    // shows rating and call controls, and an empty result shows
                                    // the suggestion.
                                    if (data.get(0).getSender().hasSameId(User.getCurrentUser())) {
                                        setupCTA(CTA_STYLE_WAITTIME);
                                    } else {
                                        setupCTA(CTA_STYLE_RATE);
                                    }
                                } else {
                                    setupCTA(CTA_STYLE_SUGGESTION);
                                }
                            }
                            if (mMessageAddedBetweenStartLoadAndFinishLoad != null) {
                                // Re-adds the message sent while this load was running, at index 0
                                // where sendMessage placed it.
                                mAdapter.add(0, mMessageAddedBetweenStartLoadAndFinishLoad);
                                mMessageAddedBetweenStartLoadAndFinishLoad = null;
                            }
                        } else {
                            // update times
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<AQChatMessage>> loader) {
                }
            };
        }
        return mMessageLoaderCallbacks;
    }

}
