/*
 * Offers a start screen with a random chat button, a random call button, a button that opens
 * ChooseReaderFragment and, once found, a shortcut to the last reader. onCreate and onViewCreated
 * both consult Prefs.isCallEnabled(): with calls off the chat screen is opened right away as
 * offline and the call button is hidden. The last-reader shortcut starts hidden. A background
 * thread fetches the reader into mLastReader and, if one is found, messages a Handler that shows
 * the picture and wires the click to ReaderDetailsFragment.
 */
package com.quarovel.adviqo.adviqo_android.ui.chooser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.views.LetterSpacingTextView;
import com.quarovel.adviqo.adviqo_android.views.ProfileStatusImageView;

public class RandomChooserFrag extends BasicFragment {

    View rootView;
    /**
     * Written by the background thread in checkForLastReaderAndSetIcon and read on the Handler's
     * thread, in its callback and in the shortcut's click listener.
     */
    private Reader mLastReader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When calls are disabled, the chat screen is opened straight away as offline; the random
        // chat button opens it as online.
        if (!Prefs.isCallEnabled()) {
            showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments("", "", User.ONLINE_STATE_OFFLINE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_random_reader, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        rootView.findViewById(R.id.btn_random_chat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments("", "", User.ONLINE_STATE_ONLINE));
            }
        });
        View callB = rootView.findViewById(R.id.btn_random_call);
        if (!Prefs.isCallEnabled()) {
            // The listener below is still attached when the button is hidden; a GONE view receives
            // no clicks.
            callB.setVisibility(View.GONE);
        }
        callB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(null));
            }
        });
        rootView.findViewById(R.id.btn_choose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opened with null arguments; ChooseReaderFragment reads nothing from its
                // arguments.
                showFragment(ChooseReaderFragment.class, null);
            }
        });

        View ttf = rootView.findViewById(R.id.random_reader_ttf);
        if (AQContext.getProfile().showTryForFree(false)) {
            ttf.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the ttf view's space in the layout, so the
            // surrounding views do not shift.
            ttf.setVisibility(View.INVISIBLE);
        }

        // set letter spacing and button texts from resources
        LetterSpacingTextView chatText = (LetterSpacingTextView) getView().findViewById(R.id.btn_random_chat);
        LetterSpacingTextView callText = (LetterSpacingTextView) getView().findViewById(R.id.btn_random_call);
        callText.setCustomLetterSpacing(7f);
        chatText.setCustomLetterSpacing(7f);

        callText.setText(AQContext.getResString(R.string.C3_0_rand_chooser_call_btn));
        chatText.setText(AQContext.getResString(R.string.C3_0_rand_chooser_chat_btn));

        final View latReader = rootView.findViewById(R.id.random_reader_last_reader_layout);
        // Hidden until the background lookup finds a last reader; it stays hidden otherwise.
        latReader.setVisibility(View.GONE);
        checkForLastReaderAndSetIcon();
    }

    private void checkForLastReaderAndSetIcon() {

        // shows the last reader's picture on the UI thread once it has been loaded
        final Handler hand = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Checked again because the field is shared with the worker thread.
                if (mLastReader != null) {
                    ProfileStatusImageView lastReader_tv = (ProfileStatusImageView) getView().findViewById(R.id.btn_last_reader);
                    mLastReader.showProfilePictureIn(lastReader_tv);
                    final View latReader = rootView.findViewById(R.id.random_reader_last_reader_layout);
                    latReader.setVisibility(View.VISIBLE);
                    lastReader_tv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // mLastReader is read when the picture is clicked, not when the
                            // listener is set; false is passed here where the reader list passes
                            // true.
                            Bundle args = ReaderDetailsFragment.createArguments(mLastReader.getObjectId(), false);
                            showFragment(ReaderDetailsFragment.class, args);
                        }
                    });
                }
                // Returning false lets the Handler's own handleMessage run after this callback as
                // well.
                return false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On AQParseException the stack trace is printed and mLastReader keeps its
                    // earlier value, which is null on a first run.
                    mLastReader = AQContext.getProfile().getMyself().getLastReader();
                } catch (AQParseException e) {
                    e.printStackTrace();
                }

                if (mLastReader != null) {
                    // The empty message only triggers the callback above, and it is sent only when
                    // a reader was found.
                    hand.sendEmptyMessage(0);
                }
            }
        }).start();

    }
}
