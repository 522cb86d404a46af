/*
 * Builds the account menu from fixed views in the inflated layout rather than from a list. Five
 * labelled buttons (call history, chat history, balance, profile and favourites) each open their
 * fragment through showFragment, and the call block is shown only when calls are enabled. Badge
 * counts for chats and missed calls are written straight into two badge views. onResume registers
 * for push preference changes and refreshes both badges, and onPause unregisters. While the
 * fragment is resumed, the message key refreshes only the chat badge and the missed-call key
 * refreshes only the call badge.
 */
package com.quarovel.adviqo.adviqo_android.ui.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.FavouritesFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.LetterSpacingTextView;

public class AccountFragmentNice extends BasicFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * onViewCreated looks up every button in this view, so it relies on onCreateView having run
     * first.
     */
    View  mView = null;

    public AccountFragmentNice()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_account_grid,container,false);
        return mView;
    }

    @Override
    public ActionbarStyle getActionbarStyle()
    {
        return new ActionbarStyle(true, "", getString(R.string.C2_0_ab_account), 0, 0);
    }

    LetterSpacingTextView mCallHistory = null;
    LetterSpacingTextView mChatHistory = null;
    LetterSpacingTextView mBalance = null;
    LetterSpacingTextView mProfile = null;
    LetterSpacingTextView mFav = null;
    View mCallLayout = null;
    @Override
    public void onViewCreated(Bundle savedInstanceState)
    {
        DebugUtils.startTimeMeasure(61);


        mCallHistory = (LetterSpacingTextView)mView.findViewById(R.id.btn_call_history);
        mChatHistory = (LetterSpacingTextView)mView.findViewById(R.id.btn_chat_history);
        mBalance = (LetterSpacingTextView)mView.findViewById(R.id.btn_balance);
        mProfile = (LetterSpacingTextView)mView.findViewById(R.id.btn_profile);
        mFav = (LetterSpacingTextView)mView.findViewById(R.id.btn_favorite);

        mCallLayout = mView.findViewById(R.id.account_call_layout);

        // GONE rather than INVISIBLE, so a hidden call block leaves no gap.
        if(Prefs.isCallEnabled())
        {
            mCallLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mCallLayout.setVisibility(View.GONE);
        }

        //Setting the texts
        mCallHistory.setText(AQContext.getResString(R.string.C2_0_account_call_history));
        mChatHistory.setText(AQContext.getResString(R.string.C2_0_account_chat_history));
        mBalance.setText(AQContext.getResString(R.string.C2_0_account_balance));
        mProfile.setText(AQContext.getResString(R.string.C2_0_account_profile));
        mFav.setText(AQContext.getResString(R.string.C2_0_account_favurite));


        // Uses the same spacing value the grid adapter gives each tile, so both versions of the
        // menu look alike.
        mCallHistory.setCustomLetterSpacing(7);
        mChatHistory.setCustomLetterSpacing(7);
        mBalance.setCustomLetterSpacing(7);
        mProfile.setCustomLetterSpacing(7);
        mFav.setCustomLetterSpacing(7);

        // Each button opens its screen with a null second argument.
        mCallHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(CallHistoryFragment.class, null);
            }
        });
        mChatHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ChatHistoryFragment.class, null);
            }
        });

        mBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(BalanceFragment.class, null);
            }
        });

        mProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ProfileFragment.class, null);
            }
        });

        mFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FavouritesFragment.class, null);
            }
        });



        // When offline an alert is shown, but the buttons are still set up.
        if (!Utils.isNetworkOnline())
        {
            ViewUtils.showNetworkErrorAlert(getActivity());
        }
        DebugUtils.endTimeMeasure(61, "Accoutfragment: onViewCreated ");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DebugUtils.startTimeMeasure(62);
        // The listener is registered only while resumed. Counts that changed during a pause are
        // picked up by the two refresh calls right after.
        PushPreferences.getPrefs().registerOnSharedPreferenceChangeListener(this);
        updateChatBadge();
        updateCallBadge();
        DebugUtils.endTimeMeasure(62, "Accountfrag: Resume ");
    }

    @Override
    public void onPause() {
        super.onPause();
        PushPreferences.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateChatBadge()
    {
       // getView is null before the view exists or after it is destroyed. A change that arrives
       // then is skipped, and the next onResume picks it up.
       if(getView() != null) {
           TextView chat_badge = (TextView) getView().findViewById(R.id.chat_message_badge);
           int count = PushPreferences.getChatBudge();

           // A count of zero or below hides the badge. Otherwise the number is shown, so a count
           // of 3 displays "3".
           if (count <= 0) {
               chat_badge.setVisibility(View.GONE);
           } else {
               chat_badge.setText(""+count);
               chat_badge.setVisibility(View.VISIBLE);
           }
       }
    }

    private void updateCallBadge()
    {
        if(getView() != null) {
            // Follows the same pattern as updateChatBadge, but with its own badge view and the
            // missed-call count.
            TextView call_badge = (TextView) getView().findViewById(R.id.chat_call_badge);
            int count = PushPreferences.getCallBadge();

            if (count <= 0) {
                call_badge.setVisibility(View.GONE);
            } else {
                call_badge.setText("" + count);
                call_badge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // Each key refreshes only its own badge, while the grid version redraws everything. Any
        // other key is ignored.
        switch (key)
        {
            case "msg_received":
                updateChatBadge();
                break;
            case "call_missed":
                updateCallBadge();
                break;
        }
    }
}
