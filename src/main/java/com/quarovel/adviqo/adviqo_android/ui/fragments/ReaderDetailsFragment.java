/*
 * Shows one reader's profile: topics, name, description, picture, chat and call buttons, a
 * favourite toggle and the average rating, laid out in a SceneView inside a scroll view.
 * onViewCreated shows a progress view, takes the reader from the application cache or loads it on
 * a background thread through loadReader, and then runs setupViews on the calling thread before
 * revealing the content. mReader is shared by the loader thread, setupViews and onPause.
 * mPrevFavState records the favourite state shown at setup, so onPause writes only a change.
 * onViewLayouted waits for the first layout pass before it sizes the fade background and the
 * scroll limits from the scene heights.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.ReaderTopics;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.DisallowedScrollHeightScrollView;
import com.quarovel.adviqo.adviqo_android.views.DisallowedScrollPositionListener;
import com.quarovel.adviqo.adviqo_android.views.LetOnTopScrollListener;
import com.quarovel.adviqo.adviqo_android.views.LetterSpacingTextView;
import com.quarovel.adviqo.adviqo_android.views.ObservableScrollView;
import com.quarovel.adviqo.adviqo_android.views.SceneScrollAnimator;
import com.quarovel.adviqo.adviqo_android.views.SceneView;

import java.util.ArrayList;

public class ReaderDetailsFragment extends BasicFragment {

    /**
     * Keys written by createArguments and read back in onViewCreated.
     */
    public static final String ARG_READER_ID = "arg_reader_id";
    public static final String ARG_LOAD_FROM_CACHE = "arg_reader_from_cache";
    private static final String TAG = ReaderDetailsFragment.class.getSimpleName();
    /**
     * Null until the cache lookup or the fetch succeeds. The loader thread writes it, and the UI
     * thread reads it only after message 0 arrives; onPause checks it for null.
     */
    Reader mReader;
    SceneView sceneView;
    ObservableScrollView scrollView;

    /**
     * Favourite state that setupViews put on the checkbox; onPause compares the checkbox against
     * it. It stays false when the reader has no feedback.
     */
    private boolean mPrevFavState = false;

    public ReaderDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader_details, container, false);
    }

    /**
     * With loadReaderFromCache true, onViewCreated tries the application cache first and fetches
     * only if the cache has no entry for objectId.
     */
    public static Bundle createArguments(String objectId, boolean loadReaderFromCache) {
        Bundle b = new Bundle();
        b.putString(ARG_READER_ID, objectId);
        b.putBoolean(ARG_LOAD_FROM_CACHE, loadReaderFromCache);
        return b;
    }

    /**
     * Fetches the reader (only if mReader is still null) and the current user's Favorite on a new
     * thread, then posts to finished through a Handler built on the calling thread. This has to be
     * called from a thread with a Looper, which onViewCreated's thread is. If the reader can't be
     * fetched, mReader is left null and message 1 is posted; a failed feedback fetch is only
     * printed.
     */
    private void loadReader(final String readerID, final Handler.Callback finished) {
        // Bound to the calling thread's Looper, so finished runs on that thread rather than on the
        // loader thread, which lets it touch views.
        final Handler hand = new Handler(finished);
        Thread loader = new Thread(new Runnable() {

            @Override
            public void run() {

                // A reader kept from an earlier run of onViewCreated is not fetched again; only
                // its feedback is refreshed.
                if (mReader == null) {
                    mReader = new Reader();
                    mReader.setObjectId(readerID);
                    try {
                        mReader.fetch();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        mReader = null;
                        hand.sendEmptyMessage(1);
                        return;
                    }
                }

                Favorite myFavourite = mReader.getMyFeedback(true);
                if (myFavourite == null) {
                    // no feedback yet: create one for the current user
                    myFavourite = new Favorite();
                    myFavourite.setReader(mReader);
                    myFavourite.setMeAsUser();
                    mReader.setMyFeedback(myFavourite);
                }
                try {
                    myFavourite.fetch();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Message 0 means loading is done.
                hand.sendEmptyMessage(0);
            }
        });
        loader.start();
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // Hidden again only in needToBeExecuted, so on the failure path the progress stays shown
        // while the screen is removed.
        showLoading(true);
        // With no arguments, nothing is loaded and the progress view stays up.
        if (getArgs() != null) {
            String readerID = getArgs().getString(ARG_READER_ID);
            boolean loadFromCache = getArgs().getBoolean(ARG_LOAD_FROM_CACHE, false);
            // Shared by the cached path and the fetched path, so both set up the screen the same
            // way.
            final Runnable needToBeExecuted = new Runnable() {

                @Override
                public void run() {
                    setupViews();
                    showLoading(false);
                }
            };
            // Same cache, keyed by class and object id, that the chat button fills before it opens
            // the chat screen.
            if (loadFromCache) {
                mReader = GenericGlobalsApplication.INSTANCE.getInstance(Reader.class, readerID);
            }
            // Fetches when caching is off or the cache missed. Example: loadFromCache true and the
            // reader is cached leads to setup at once with no fetch; loadFromCache false always
            // goes through loadReader.
            if (mReader == null || !loadFromCache) {
                loadReader(readerID, new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 0) {
                            needToBeExecuted.run();
                        } else {
                            // the reader could not be loaded: nothing to show, back to the last screen
                            ViewUtils.showToast(getActivity(), R.string.toast_timeout);
                            if (isResumed()) removeLastScreenFromBackstack();
                        }
                        // Returning false lets the Handler's own handleMessage also run; the plain
                        // Handler built in loadReader does nothing there.
                        return false;
                    }
                });
            } else {
                needToBeExecuted.run();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (scrollView != null) {
            // Runs on every resume; the scroll change is also seen by the listeners that
            // setupViews added, so the fade and scene animation match the top position.
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Saves the favourite toggle when leaving. It writes only if the checkbox differs from the
     * state shown on setup, or, with no feedback yet, only if it was checked. Both paths save
     * with saveEventually, which keeps a save that fails for now and retries it later.
     */
    @Override
    public void onPause() {
        // sceneView is set only in setupViews, so leaving before loading finishes writes nothing.
        if (sceneView != null) {
            CheckedTextView fav = (CheckedTextView) sceneView.findViewById(R.id.reader_details_favorite_cb);
            if (fav != null && mReader != null) {
                if (mReader.getMyFeedback(true) != null) {
                    if (mPrevFavState != fav.isChecked()) {
                        Track.sendEvent("action", "set favourite reader");
                        Track.sendEvent("feedback", "Favourite changed in Reader Details");
                        mReader.getMyFeedback(false).setFavorite(fav.isChecked());
                        mReader.getMyFeedback(false).saveEventually();
                    }
                } else {
                    // Example: no feedback and the box unchecked leads to no write; no feedback
                    // and the box checked creates a Favorite marked favourite and links it to the
                    // reader.
                    if (fav.isChecked()) {
                        Favorite feedback = new Favorite();
                        feedback.setReader(mReader);
                        feedback.setMeAsUser();
                        feedback.setFavorite(fav.isChecked());
                        feedback.saveEventually();
                        mReader.setMyFeedback(feedback);
                        // Saves the reader so it keeps the reference to the new feedback.
                        mReader.saveEventually();
                    }
                }
            }
        }


        super.onPause();
    }

    public void setupViews() {
        // Needs mReader non-null and the fragment's view present; it is only reached through
        // needToBeExecuted after a cache hit or message 0.
        sceneView = (SceneView) getView().findViewById(R.id.scene);

        // SET TOPICS
        TextView tv_topics1 = (TextView) sceneView.findViewById(R.id.reader_topics1);
        TextView tv_topics2 = (TextView) sceneView.findViewById(R.id.reader_topics2);
        TextView tv_topics3 = (TextView) sceneView.findViewById(R.id.reader_topics3);
        boolean topicsSet = false;
        // Fills as many of the three topic views as there are topics and hides the rest. Example:
        // two topics fill views 1 and 2 and hide view 3; five topics show only the first three.
        try {
            ArrayList<ReaderTopics> topics = mReader.getTopics();
            if (topics.size() > 2) {
                topicsSet = true;
                tv_topics3.setText(topics.get(2).getTopicText());
                tv_topics2.setText(topics.get(1).getTopicText());
                tv_topics1.setText(topics.get(0).getTopicText());
            } else if (topics.size() > 1) {
                topicsSet = true;
                tv_topics3.setVisibility(View.GONE);
                tv_topics2.setText(topics.get(1).getTopicText());
                tv_topics1.setText(topics.get(0).getTopicText());
            } else if (topics.size() > 0) {
                topicsSet = true;
                tv_topics3.setVisibility(View.GONE);
                tv_topics2.setVisibility(View.GONE);
                tv_topics1.setText(topics.get(0).getTopicText());
            }
        } catch (Exception e1) {
        }
        // Also reached when the list is empty or getTopics throws, because the catch leaves
        // topicsSet false; the first view then shows the no-topics text.
        if (!topicsSet) {
            tv_topics3.setVisibility(View.GONE);
            tv_topics2.setVisibility(View.GONE);
            tv_topics1.setText(R.string.noTopicsSet);
        }


        // LISTEN FOR SCROLL EVENTS
        scrollView = (ObservableScrollView) getView().findViewById(R.id.scrollView);
        View fade = getView().findViewById(R.id.fade_background);
        // Both listeners get every scroll change: one drives the fade background and the other the
        // scene animation.
        scrollView.addOnScrollChangedListener(new LetOnTopScrollListener(fade));
        scrollView.addOnScrollChangedListener(new SceneScrollAnimator(sceneView));

        // STATIC VIEWS TO THE TOP LAYER
        sceneView.addOnSceneSpecsCreatedListener(new SceneView.OnSceneSpecsCreatedListener() {

            @Override
            public void onSceneSpecsCreated(SceneView sceneView) {
                sceneView.getViewSpecsOfView(1, R.id.ratingBar).alpha = -5.0f;
                sceneView.getViewSpecsOfView(1, R.id.reader_details_favorite_cb).alpha = -5.0f;
                sceneView.getViewSpecsOfView(1, R.id.no_rating).alpha = -5.0f;
            }
        });

        LetterSpacingTextView chatText = (LetterSpacingTextView) sceneView.findViewById(R.id.btn_reader_details_chat_text);
        LetterSpacingTextView callText = (LetterSpacingTextView) sceneView.findViewById(R.id.btn_reader_details_call_text);
        callText.setCustomLetterSpacing(7.0f);
        chatText.setCustomLetterSpacing(7.0f);

        callText.setText(AQContext.getResString(R.string.C8_0_reader_detail_call_btn));
        chatText.setText(AQContext.getResString(R.string.C8_0_reader_detail_chat_btn));
        final CheckedTextView ctv = (CheckedTextView) sceneView.findViewById(R.id.reader_details_favorite_cb);
        // CheckedTextView does not toggle itself on click, so the listener flips it. The new state
        // is saved only when the fragment pauses.
        ctv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ctv.setChecked(!ctv.isChecked());
            }
        });
        // Reset to empty here; the real average is applied further down once hasAverageRating is
        // checked.
        RatingBar ratingBar = (RatingBar) sceneView.findViewById(R.id.ratingBar);
        ratingBar.setMax(5);
        ratingBar.setRating(0);
        ratingBar.setProgress(0);

        // Same view as ctv, since both are found by the same id.
        CheckedTextView fav = (CheckedTextView) sceneView.findViewById(R.id.reader_details_favorite_cb);
        fav.setChecked(false);

        TextView readerName = (TextView) sceneView.findViewById(R.id.reader_name);
        readerName.setText(mReader.getName());

        TextView description = (TextView) getView().findViewById(R.id.reader_details_long_description_text);
        description.setText(mReader.getDescription());
        TextView descriptionHeader = (TextView) getView().findViewById(R.id.reader_details_long_description_text_header);
        String descriptionHeaderText = mReader.getDescriptionHeader();
        if (descriptionHeaderText != null && descriptionHeaderText.length() > 0) {
            descriptionHeader.setText(descriptionHeaderText);
            descriptionHeader.setVisibility(View.VISIBLE);
        } else {
            descriptionHeader.setVisibility(View.GONE);
        }
        ImageView reader_picture = (ImageView) sceneView.findViewById(R.id.reader_picture);
        mReader.showProfilePictureIn(reader_picture);

        // set and explain state of call and chat
        final Reader.Status onlineState = mReader.getOnlineStatus();
        ImageView chatButton = (ImageView) sceneView.findViewById(R.id.btn_reader_details_chat);
        if (mReader.hasChatSupport()) {
            // online state is ignored for chat
            chatButton.setImageResource(R.drawable.selector_chat_but);
            chatButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Put current Reader into Cache for use in Chat
                    GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, mReader.getObjectId(), mReader);
                    Bundle b = ChatMessageFragment.createNewArguments(mReader.getUser().getObjectId(), mReader.getName(), mReader.getOnlineStatusAsInt());
                    showFragment(ChatMessageFragment.class, b);
                }
            });
        } else {
            chatButton.setImageResource(R.drawable.btn_chat_grey);
            chatButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.showToast(getActivity(), R.string.C8_0_toast_reader_no_chat_support);
                }
            });
        }

        ImageView callButton = (ImageView)
                sceneView.findViewById(R.id.btn_reader_details_call);
        // When calls are disabled, the call button and its text are hidden in every scene copy.
        // The middle spacer and the chat/call layout are null-checked because a copy may lack
        // them, but each copy is expected to have the call button and text. forceLayout makes the
        // layout measure again with the views gone.
        if (!Prefs.isCallEnabled()) {
            for (View vi : sceneView.sceneViews) {
                View middleDummy = vi.findViewById(R.id.reader_details_dummy_middle);
                View lay = vi.findViewById(R.id.chat_call_layout);
                View callButton2 = vi.findViewById(R.id.btn_reader_details_call);
                View callText2 = vi.findViewById(R.id.btn_reader_details_call_text);
                callButton2.setVisibility(View.GONE);
                callText2.setVisibility(View.GONE);
                if (middleDummy != null) {
                    middleDummy.setVisibility(View.GONE);
                }
                if (lay != null) {
                    lay.invalidate();
                    lay.forceLayout();
                }
            }
        }

        // Support with online status gives an active button that opens the call search; support
        // while not online gives a grey button with a not-available toast; no support gives a grey
        // button with a no-support toast. These listeners are set even when the button was hidden
        // above.
        if (mReader.hasCallSupport()) {
            if (onlineState == Reader.Status.ONLINE) {
                callButton.setImageResource(R.drawable.selector_call_but);
                callButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle b = CallSearchingFrag.createArguments(mReader);
                        showFragment(CallSearchingFrag.class, b);
                    }
                });
            } else {
                callButton.setImageResource(R.drawable.btn_call_grey);
                callButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewUtils.showToast(getActivity(), R.string.C8_0_toast_reader_not_available_for_call);
                    }
                });
            }

        } else {
            callButton.setImageResource(R.drawable.btn_call_grey);
            callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.showToast(getActivity(), R.string.C8_0_toast_reader_no_call_support);
                }
            });
        }


        // maybe this reader has already been on an ignore/favorite list

        if (mReader.getMyFeedback(false) != null) {
            // Kept so onPause writes only when the user changed the state, for example true at
            // setup and still true on leaving means no save.
            mPrevFavState = mReader.getMyFeedback(false).isFavorite();
            fav.setChecked(mPrevFavState);
        } else {
            fav.setChecked(false);
        }

        // SET RATING..

        final View no_rating = sceneView.findViewById(R.id.no_rating);
        // When no average exists, no_rating takes the rating bar's place, so only one of the two
        // is visible.
        ratingBar.setMax(5);
        // The rating bar shows the average; without an average no_rating is shown instead.
        if (mReader.hasAverageRating()) {
            float rating = mReader.getAverageRating();
            Log.d(TAG, "rating of mReader: " + mReader.getName() + " = " + rating + " hasRating: " + mReader.hasAverageRating());
            ratingBar.setRating(rating);
            ratingBar.setVisibility(View.VISIBLE);
            no_rating.setVisibility(View.GONE);
        } else {
            ratingBar.setRating(0);
            ratingBar.setVisibility(View.GONE);
            no_rating.setVisibility(View.VISIBLE);
        }

        // Called after every child has its final text, visibility and images.
        sceneView.invalidateChildren();

    }

    /**
     * Toggles between the progress view and the content. It does nothing once the fragment has no
     * view.
     */
    private void showLoading(boolean loading) {
        if (getView() != null) {
            View prog = getView().findViewById(R.id.reader_details_progressbar);
            View comp = getView().findViewById(R.id.reader_details_complete);
            if (loading) {
                prog.setVisibility(View.VISIBLE);
                comp.setVisibility(View.GONE);
            } else {
                prog.setVisibility(View.GONE);
                comp.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewLayouted() {
        final SceneView sceneView = (SceneView) getView().findViewById(R.id.scene);
        // Waits for the first layout pass, because the scene heights and the scroll view's
        // measured height are only known then. The listener removes itself from the observer it was
        // added to, so the sizing and listener setup run once, even when the first layout comes only
        // after the details have left the window (sceneView then has an observer of its own).
        final ViewTreeObserver observer = sceneView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                observer.removeGlobalOnLayoutListener(this);
                View fade = getView().findViewById(R.id.fade_background);
                ViewGroup.LayoutParams params = fade.getLayoutParams();
                // Example: an end height of 200 px plus 10 dp at a density of 2 (20 px) makes the
                // fade 220 px tall.
                int fadeHeight = sceneView.getEndHeight() + Utils.dpToPx(10);
                params.height = fadeHeight;
                fade.setLayoutParams(params);
                // The background image is drawn to the same fadeHeight, so it covers the fade view
                // exactly.
                Drawable bg = Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background),
                        fadeHeight, ViewUtils.getActionBarSize(getActivity()), true, 0.2f, 1);
                fade.setBackgroundDrawable(bg);

                DisallowedScrollHeightScrollView scrollView = (DisallowedScrollHeightScrollView) getView().findViewById(R.id.scrollView);
                // The range spans the scene's start height minus its end height. Example: start
                // 600 px and end 200 px give 0 to 400, and the disallowed scroll range becomes
                // measured height to measured height plus 400.
                DisallowedScrollPositionListener deadScrollListener = new DisallowedScrollPositionListener(0, sceneView.getStartHeight() - sceneView.getEndHeight());
                scrollView.addOnScrollEndsListener(deadScrollListener);
                scrollView.setDisallowedRange(scrollView.getMeasuredHeight(), scrollView.getMeasuredHeight() + sceneView.getStartHeight() - sceneView.getEndHeight());
            }
        });
    }
}
