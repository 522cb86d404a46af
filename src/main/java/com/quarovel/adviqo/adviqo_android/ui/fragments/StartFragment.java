/*
 * Runs the start screen: a TextSwitcher that cycles testimonials from WebTextLoader, buttons that
 * open the account, chooser and random-chooser fragments, a "try for free" label shown after a
 * delay, and a badge for chat and call counts. showMainContent picks one of three layouts through
 * getVisibleContentID, which combines the profile's account state with the mVisibleContent flag,
 * and then starts the testimonial loop. The loop runs on mHandler: showNextMessage fades the text
 * out, swaps it one second later on a second handler, and schedules the next tick seven seconds
 * on. The badge is refreshed on resume and whenever push preferences report "msg_received" or
 * "call_missed", with the listener registered only between onResume and onPause.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.WebTextLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class StartFragment extends BasicFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int MSG_LOAD_NEXT_TESTIMONICAL = 1;
    public static final int MSG_SHOW_TRY_FOR_FREE = 2;
    private static final int VISIBLE_CONTENT_NONE = 0;
    private static final int VISIBLE_CONTENT_FIRST_START = 1;
    private static final int VISIBLE_CONTENT_NORMAL_START = 2;

    private static final String TAG = StartFragment.class.getSimpleName();
    View v;

    /**
     * Set only through setVisibleContent; when false, getVisibleContentID returns
     * VISIBLE_CONTENT_NONE whatever the profile says.
     */
    private boolean mVisibleContent = true;

    /**
     * Loaded on the first MSG_SHOW_TRY_FOR_FREE and reused after that.
     */
    private Animation mTTFAnim = null;

    /**
     * Bound to the looper of the thread that constructs the fragment. Exceptions are logged and
     * not rethrown, so a failure in a delayed message does not propagate out of the message loop.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_LOAD_NEXT_TESTIMONICAL:
                        // Drops any duplicate pending tick so only one chain of testimonial
                        // updates runs; showNextMessage schedules the next one itself.
                        mHandler.removeMessages(MSG_LOAD_NEXT_TESTIMONICAL);
                        // A delayed message can arrive after the fragment has been detached, when
                        // getView and getActivity are no longer usable.
                        if (isAdded()) {
                            showNextMessage();
                        }
                        break;

                    case MSG_SHOW_TRY_FOR_FREE:
                        // The mode is checked again at delivery, so if the profile or visibility
                        // changed during the 700 ms delay the label stays hidden.
                        if (isAdded() && getVisibleContentID() == VISIBLE_CONTENT_FIRST_START) {
                            if (mTTFAnim == null) {
                                mTTFAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.try_fot_free);
                            }

                            TextView tff = (TextView) getView().findViewById(R.id.start_try_for_free);
                            // showMainContent always sets this label INVISIBLE; this branch is the
                            // only place that makes it visible again.
                            tff.setVisibility(View.VISIBLE);
                            tff.startAnimation(mTTFAnim);
                        }

                        break;
                }
            } catch (Exception e) {
                Logg.e(TAG, "Error on handler! ex: " + e.getMessage());
                e.printStackTrace();
            }

            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_start, container, false);

        v.findViewById(R.id.btn_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(AccountFragment.class, null);
            }
        });

        v.findViewById(R.id.btn_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ChooseReaderFragment.class, null);
            }
        });

        v.findViewById(R.id.btn_random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(RandomChooserFrag.class, null);
            }
        });

        // The try-for-free label opens the same random chooser as btn_random.
        v.findViewById(R.id.start_try_for_free).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(RandomChooserFrag.class, null);
            }
        });

        ViewUtils.setFonts(v);
        return v;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        // The factory must be in place before any setText, because TextSwitcher builds its two
        // child TextViews from it and setText writes into those children.
        TextSwitcher tv = (TextSwitcher) getView().findViewById(R.id.start_main_content);

        tv.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(getActivity());
                t.setGravity(Gravity.CENTER);
                t.setTextAppearance(getActivity(), R.style.AQ_Text_NL_30_MainColor);
                // 75 dp of horizontal padding on each side, converted to pixels for the current
                // screen density.
                int p = Utils.dpToPx(75);
                t.setPadding(p, 0, p, 0);
                ViewUtils.setFonts(t);
                // Adds 1 px to each line and multiplies the line height by 1.3.
                t.setLineSpacing(1, 1.3f);
                // Replaces the color that the text appearance above had set.
                t.setTextColor(StartFragment.this.getResources().getColor(R.color.textcolor_title));

                return t;
            }
        });

        // Runs after setFactory, so the switcher already has children to take the first
        // testimonial.
        showMainContent();
    }

    /**
     * Starts from NORMAL_START and switches to FIRST_START when the profile has no account of at
     * least free level or asks to show try-for-free; a parse failure also gives FIRST_START.
     * mVisibleContent false overrides both and gives NONE. Example: a free account, showTryForFree
     * false and mVisibleContent true gives 2.
     */
    private int getVisibleContentID() {
        int visibleContent = VISIBLE_CONTENT_NORMAL_START;

        try {
            if (!AQContext.getProfile().hasAtLeastFreeAccount() || AQContext.getProfile().showTryForFree(false)) {
                visibleContent = VISIBLE_CONTENT_FIRST_START;
            }
        } catch (AQParseException e) {
            e.printStackTrace();
            visibleContent = VISIBLE_CONTENT_FIRST_START;
        }

        //if not visible, return VISIBLE_CONTENT_NONE
        if (!mVisibleContent) {
            visibleContent = VISIBLE_CONTENT_NONE;
        }

        return visibleContent;
    }

    /**
     * Re-applies the layout immediately, so toggling visibility also hides or shows the action bar,
     * and showing restarts the testimonial timing.
     */
    public void setVisibleContent(boolean b) {
        mVisibleContent = b;
        showMainContent();
    }

    private void showNextMessage() {
        if (getView() != null) {
            final TextSwitcher ts = (TextSwitcher) getView().findViewById(R.id.start_main_content);

            final Animation inAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            Animation outAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

            // The fade-out lasts 1000 ms, matching the delay before the text swap below, so the
            // new text is set only once the old one has faded.
            outAnim.setDuration(1000);

            ts.startAnimation(outAnim);

            // A one-shot handler separate from mHandler, so removing mHandler's messages does not
            // cancel this swap. Timeline: at 0 s the old text fades out, at 1 s the next
            // testimonial is set and fades in over 1 s.
            new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        ts.setText(Html.fromHtml(WebTextLoader.getNextTestimonical()));
                        inAnim.setDuration(1000);
                        ts.startAnimation(inAnim);
                    } catch (Exception e) {
                        Logg.e(TAG, "Error on showing the next testimonial! ex: " + e.getMessage());
                    }
                    return false;
                }
            }).sendEmptyMessageDelayed(0, 1000);

            // Clearing before scheduling keeps exactly one pending tick, even when showNextMessage
            // is reached from both showMainContent and the handler; the next call comes 7 s after
            // this one.
            mHandler.removeMessages(MSG_LOAD_NEXT_TESTIMONICAL);
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_NEXT_TESTIMONICAL, 7000);
        }
    }

    private void showMainContent() {
        if (getView() != null) {
            TextSwitcher ts = (TextSwitcher) getView().findViewById(R.id.start_main_content);
            TextView tvtff = (TextView) getView().findViewById(R.id.start_try_for_free);
            ImageView testimonialImage = (ImageView) getView().findViewById(R.id.start_testimonial);

            int visibility_normalStart = View.VISIBLE;
            int visibility_globals = View.VISIBLE;

            // NONE hides the switcher and image and hides the action bar. FIRST_START first
            // removes both pending message types so repeated calls don't stack them, then
            // schedules the try-for-free label 700 ms later. Both visible modes show the action
            // bar and start a testimonial cycle.
            switch (getVisibleContentID()) {
                case VISIBLE_CONTENT_NONE:
                    visibility_normalStart = View.INVISIBLE;
                    visibility_globals = View.INVISIBLE;
                    executeCommand(MainActivity.COMMAND_HIDE_ACTIONBAR, null);
                    break;

                case VISIBLE_CONTENT_FIRST_START:
                    visibility_normalStart = View.VISIBLE;
                    visibility_globals = View.VISIBLE;

                    mHandler.removeMessages(MSG_SHOW_TRY_FOR_FREE);
                    mHandler.removeMessages(MSG_LOAD_NEXT_TESTIMONICAL);

                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_TRY_FOR_FREE, 700);
                    executeCommand(MainActivity.COMMAND_SHOW_ACTIONBAR, null);

                    showNextMessage();
                    break;

                case VISIBLE_CONTENT_NORMAL_START:
                    visibility_normalStart = View.VISIBLE;
                    visibility_globals = View.VISIBLE;
                    executeCommand(MainActivity.COMMAND_SHOW_ACTIONBAR, null);
                    showNextMessage();
                    break;

                default:
                    Logg.d(TAG, "Visible content ID unknown: " + getVisibleContentID());
                    break;
            }

            // Sets a testimonial directly in every mode; in the two visible modes showNextMessage
            // has already scheduled an animated replacement one second later.
            ts.setText(Html.fromHtml(WebTextLoader.getNextTestimonical()));
            ts.setVisibility(visibility_normalStart);
            tvtff.setVisibility(View.INVISIBLE);
            testimonialImage.setVisibility(visibility_globals);
        }
    }

    @Override
    public ActionbarStyle getActionbarStyle() {
        return new ActionbarStyle(false, "", "", 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and paired with the unregister in onPause; the updateBadge
        // call below picks up any counts that changed while paused.
        PushPreferences.getPrefs().registerOnSharedPreferenceChangeListener(this);

        updateBadge();

    }

    @Override
    public void onPause() {
        super.onPause();
        PushPreferences.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateBadge() {
        if (getView() != null) {
            TextView chat_badge = (TextView) getView().findViewById(R.id.badge_count);
            // Sum of both counts; zero or less hides the badge. Example: 2 chat messages and 1
            // missed call show "3".
            int count = PushPreferences.getChatBudge() + PushPreferences.getCallBadge();
            if (count <= 0) {
                chat_badge.setVisibility(View.GONE);
            } else {
                chat_badge.setText("" + count);
                chat_badge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only these two keys change the badge; other push preference keys are ignored.
        switch (key) {
            case "msg_received":
            case "call_missed":
                updateBadge();
                break;
        }


    }
}
