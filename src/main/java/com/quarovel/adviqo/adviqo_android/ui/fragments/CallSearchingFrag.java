/*
 * Shows the waiting screen while a call request is placed, either for one chosen reader or for any
 * reader. After a one-second pause the profile is checked in the background. A complete profile
 * leads to reading the arguments, fetching the chosen reader if there is one, and saving a call
 * request, while a three-second pause handler later swaps in the next fragment. mPartner is the
 * shared state: it is null for a random call and set for a dedicated one, and that choice steers
 * the tracking events, the request type and which fragment follows. A failed fetch or save cancels
 * the pending pause and leaves the screen.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.Callbacks.BooleanCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.loader.CallHistoryLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.CircleAnimatedView;

public class CallSearchingFrag extends BasicFragment {
    /**
     * Argument keys that createArguments writes and getRequestFromArguments reads back. The reader
     * ID is an empty string for a random call.
     */
    public static final String ARG_PARTNER_READER_ID = "arg_partner_reader_id";
    public static final String ARG_CALL_SEARCH_EXTRAS = "callSearchExtras";
    public static final String ARG_DEDICATED = "arg_partner_dedicated";

    /**
     * Reader for a dedicated call. It stays null for a random call, and both startRequestCall and
     * the finish runnable test it to choose their branch.
     */
    Reader mPartner;
    private static final String TAG = CallSearchingFrag.class.getSimpleName();
    /**
     * Starts false and is flipped before each dedicated outcome, so the first run shows
     * CallBackFoundFrag, the next CallBackNotAvailableFrag, and so on.
     */
    private boolean mDebugAvaiableCounter = false;
    View v;

    /**
     * Looked up and started in onResume and stopped in onPause, so the animation only runs while
     * the fragment is resumed.
     */
    private CircleAnimatedView mAnimatedView;
    /**
     * Holds the saved request's object ID, and only after a random request has saved without
     * error.
     */
    private String mCallObjectID = "";

    public CallSearchingFrag() {
        // Runs on every construction, including the no-argument one Android uses when it recreates
        // the fragment, so the call history loader gets this flag each time.
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
    }

    /**
     * Builds the arguments for this fragment. A null reader requests a random call,
     * otherwise a dedicated call to the given reader.
     */
    public static Bundle createArguments(Reader reader) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CALL_SEARCH_EXTRAS, 1);
        if (reader != null) {
            // The reader object is kept in the application-wide registry under its object ID, and
            // only the ID travels in the bundle. getRequestFromArguments looks it up again by that
            // ID.
            GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, reader.getObjectId(), reader);
            bundle.putString(ARG_PARTNER_READER_ID, reader.getObjectId());
            bundle.putBoolean(ARG_DEDICATED, true);
        } else {
            // An empty ID together with dedicated=false marks a random call. The length check in
            // getRequestFromArguments would also send such an ID down the random path.
            bundle.putString(ARG_PARTNER_READER_ID, "");
            bundle.putBoolean(ARG_DEDICATED, false);
        }
        return bundle;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_searching, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        //make sure we have enough information (profile) to request a call. Then request
        //the call, and after a while move on to the next fragment
        startPauseHandler(1000L, new Runnable() {
            @Override
            public void run() {
                //check if we have enough information
                AQContext.getProfile().isFillProfileDoneInBackground(new BooleanCallback() {
                    @Override
                    public void onResult(boolean isValid) {
                        if (isValid) {
                            getRequestFromArguments();
                            //move to the next Fragment after a while
                            stopPauseHandler();
                            startPauseHandler(3000L, getFinishOperationsRunnable());

                        } else {
                            ViewUtils.showToast(getActivity(), R.string.toast_please_fill_profile);
                            showFragment(ProfileFragment.class, null);
                        }
                    }
                });
            }
        });

        //fill layout with available information
        if (getView() != null) {
            User aqUser = AQContext.getProfile().getMyUser();
            if (aqUser != null) {
                ImageView myProfile = (ImageView) getView().findViewById(R.id.search_call_my_profile);
                try {
                    // getMyself may throw AQParseException or return null. Both cases are only
                    // logged, and the image keeps its layout default.
                    AQUser myProfileUser = AQContext.getProfile().getMyself();
                    if (myProfileUser == null) {
                        Logg.e(TAG, "onViewCreated() User is not an AQUser!");
                    } else {
                        String pictureURL = myProfileUser.getProfileImageUrl();
                        if (pictureURL != null && pictureURL.length() >= 3) {
                            ImageUtils.displayRoundedImage(myProfile, pictureURL);
                        } else {
                            // Only GENDER_MALE selects the male avatar; every other value,
                            // including an unset one, gets the female avatar.
                            if (myProfileUser.getGender() == User.GENDER_MALE) {
                                myProfile.setImageResource(R.drawable.avatar_male);
                            } else {
                                myProfile.setImageResource(R.drawable.avatar_female);
                            }
                        }
                    }
                } catch (AQParseException e) {
                    Logg.e(TAG, "onViewCreated() User could not be found!");
                    e.printStackTrace();
                }
            }
        }
    }

    //select the next Fragment to show: for a dedicated call the "found" and the "not available" fragment alternate via a debug toggle; a random call always shows the "found" fragment
    private Runnable getFinishOperationsRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (mPartner != null) {
                        mDebugAvaiableCounter = !mDebugAvaiableCounter;
                        if (mDebugAvaiableCounter) {
                            // Dedicated outcomes get this fragment's arguments passed on, while
                            // the random outcome below gets none.
                            showFragment(CallBackFoundFrag.class, getArgs());
                        } else {
                            showFragment(CallBackNotAvailableFrag.class, getArgs());
                        }
                    } else {
                        showFragment(CallBackFoundFrag.class, null);
                    }
                } catch (Exception e) {

                }
            }

        };
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    //This method cares if a special user is selected. If so, show this special user. otherwise startRequestCall
    private void getRequestFromArguments() {
        // getView() is dereferenced without a null check, so this must run while the view still
        // exists.
        final TextView csText = (TextView) getView().findViewById(R.id.call_searching_text);
        final Bundle args = getArguments();

        if (args == null) {
            Logg.w(TAG, "getReaderFromArgs(): Args==null, Should not happen, but ok. start a random call");
            startRequestCall();
            return;
        }
        // getBoolean defaults to false, so a bundle without the dedicated flag is handled as a
        // random call.
        boolean isDedicated = args.getBoolean(ARG_DEDICATED);

        if (isDedicated) {
            String userID = getArgs().getString(ARG_PARTNER_READER_ID, null);
            // IDs shorter than two characters, such as the empty string createArguments stores for
            // a random call, fall back to a random request.
            if (userID == null || userID.length() < 2) {
                csText.setText(R.string.D2_1_call_searching_random);
                startRequestCall();
            } else {
                // Prefers the instance stored by createArguments. Otherwise a bare Reader carrying
                // only the ID is created, and the fetch below loads the rest of its data.
                mPartner = GenericGlobalsApplication.INSTANCE.getInstance(Reader.class, userID);
                if (mPartner == null) {
                    mPartner = new Reader();
                    mPartner.setObjectId(userID);
                }

                mPartner.setObjectId(userID);
                Log.d(TAG, "Call Reader with ID: " + userID);
                // The online status is only known after the fetch. An online reader gets a
                // dedicated request. An offline one cancels the pending move, shows a toast naming
                // the reader and opens the call history, with mPartner left set.
                mPartner.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e != null) {
                            showError(e);
                        } else {
                            //show the thumbnail
                            if (getView() != null) {
                                ImageView readerProfile = (ImageView) getView().findViewById(R.id.search_call_reader_profile);
                                mPartner.showProfilePictureIn(readerProfile);
                                csText.setText(String.format(AQContext.getResString(R.string.D2_2_call_searching_dedicated_wc), mPartner.getName()));
                            }
                            if (mPartner.getOnlineStatus() == Reader.Status.ONLINE) {
                                startRequestCall();
                            } else {
                                stopPauseHandler();
                                ViewUtils.showToast(getActivity(), R.string.toast_reader_not_available_anymore_wc, mPartner.getName());
                                showFragment(CallHistoryFragment.class, null);
                            }

                        }
                    }
                });
            }
        } else {
            csText.setText(R.string.D2_1_call_searching_random);
            startRequestCall();
        }
    }

    private void startRequestCall() {
        if (mPartner == null) {
            Track.sendEvent("button", "call random reader");
            Track.sendEvent("call_request_random", "Random Call request started");
        } else {
            Track.sendEvent("button", "call reader");
            Track.sendEvent("call_request_dedicated", "Dedicated Call request started");
        }
        Log.d(TAG, "startRequestCall");

        // The request carries the reader, which is null for a random call, plus the current user
        // and the request state. Only then is it saved in the background.
        final CallRequest call = new CallRequest();

        if (mPartner == null) {
            call.setRandomRequest(true);
        } else {
            call.setRandomRequest(false);
        }

        call.setReader(mPartner);
        call.setMeAsUser();
        call.setCallState(CallRequest.CallState.request);
        call.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    String eMsg = e.getLocalizedMessage();
                    // A save error whose message contains "already" is only logged, and the
                    // pending move to the next fragment stays in place. Any other error goes to
                    // showError.
                    if (eMsg != null && eMsg.contains("already")) {
                        Log.d(TAG, "entry already exists");
                    } else {
                        showError(e);
                    }
                } else {
                    if (mPartner == null) {
                        Track.sendEvent("action", "call random reader");
                        Track.sendEvent("call_request_random", "Call requested");
                        // The object ID is recorded only on the random branch; a dedicated
                        // request's ID is not kept.
                        mCallObjectID = call.getObjectId();
                    } else {
                        Track.sendEvent("action", "call reader");
                        Track.sendEvent("call_request_dedicated", "Call requested");
                    }
                    Log.d(TAG, "call requested");
                }

            }
        });
    }

    /**
     * The request could not be made: the pending move to the next fragment is cancelled, the user
     * is told and taken back to the last screen.
     */
    private void showError(Exception e) {
        Log.d(TAG, "Error " + e.getLocalizedMessage());
        e.printStackTrace();
        // Stopping first keeps the pending runnable from showing the next fragment after this
        // screen has been removed.
        stopPauseHandler();
        ViewUtils.showToast(getActivity(), R.string.toast_timeout);
        removeLastScreenFromBackstack();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAnimatedView != null) {
            mAnimatedView.stopAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view is looked up again on every resume. onPause only stops the animation once
            // the field has been set by a resume.
            mAnimatedView = (CircleAnimatedView) getView().findViewById(R.id.circleAnimator);
            mAnimatedView.startAnimation();
        }

    }

}
