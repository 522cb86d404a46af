/*
 * Builds the account menu as a two-column RecyclerView grid of tiles, each opening its fragment
 * through showFragment: call history (only when calls are enabled), chat history, balance, profile
 * and favourites. The chat and call entries are kept in fields so their badge counts can be
 * refreshed later. onResume registers for push preference changes and reloads both counts, and
 * onPause unregisters. While the fragment is resumed, a change to the message or missed-call key
 * triggers the same refresh, which writes counts into the shared entry objects and redraws the
 * whole grid.
 */
package com.quarovel.adviqo.adviqo_android.ui.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarovel.adviqo.adviqo_android.R;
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

public class AccountFragment extends BasicFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The adapter's list holds the same objects as mChatElem and mCallElem, which lets updateBadge
     * change their counts in place.
     */
    AccountAdapter mAdapter = new AccountAdapter();
    AccoutElemInfomation mChatElem;
    /**
     * Stays null when calls are disabled, and updateBadge checks for that.
     */
    AccoutElemInfomation mCallElem;
    View mView = null;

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

    @Override
    public void onViewCreated(Bundle savedInstanceState)
    {
        // The start and end calls share this id, which brackets the whole view setup.
        DebugUtils.startTimeMeasure(61);

        RecyclerView recycler =(RecyclerView) mView.findViewById(R.id.account_recycler);
        AccountLayoutManager gridLayoutManager = new AccountLayoutManager(getActivity(), 2);
        recycler.setLayoutManager(gridLayoutManager);

        // Counts entries so the span lookup can tell which position is last. Its final value must
        // equal the number of tiles added, favourites included.
        int numberOfElements=0;

        recycler.setAdapter(mAdapter);
        // When present, the call tile is added first and takes position 0.
        if(Prefs.isCallEnabled())
        {

            mCallElem = new AccoutElemInfomation(R.string.C2_0_account_call_history,0,R.drawable.selector_btn_calls, new AccoutElemInfomation.ElementClickedListner() {
                @Override
                public void onElementClick() {
                    showFragment(CallHistoryFragment.class, null);
                }
            });
            numberOfElements++;
            mAdapter.addElem(mCallElem);

        }

        mChatElem = new AccoutElemInfomation(R.string.C2_0_account_chat_history,0,R.drawable.selector_btn_chats, new AccoutElemInfomation.ElementClickedListner() {
            @Override
            public void onElementClick() {
                showFragment(ChatHistoryFragment.class, null);
            }
        });
        numberOfElements++;

        mAdapter.addElem(mChatElem);

        numberOfElements++;

        mAdapter.addElem(new AccoutElemInfomation(R.string.C2_0_account_balance,0,R.drawable.selector_btn_balance, new AccoutElemInfomation.ElementClickedListner() {
            @Override
            public void onElementClick() {

                showFragment(BalanceFragment.class,null);

            }
        }));
        numberOfElements++;
        mAdapter.addElem(new AccoutElemInfomation(R.string.C2_0_account_profile,0,R.drawable.selector_btn_profile, new AccoutElemInfomation.ElementClickedListner() {
            @Override
            public void onElementClick() {
                showFragment(ProfileFragment.class, null);
            }
        }));
        // Counts the favourites tile ahead of time, because that tile is added only after the span
        // lookup is installed. The total is 5 with calls enabled and 4 without.
        numberOfElements++;

        // With an odd number of elements the last one spans the whole row
        if((numberOfElements % 2) == 1)
        {
            final int finalNumberOfElements = numberOfElements;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example with five entries: positions 0 to 3 fill two rows of two, and
                    // position 4 (favourites) returns 2 and fills the third row alone. With four
                    // entries no lookup is installed, and every tile spans 1.
                    if(finalNumberOfElements -1 == position)
                    {
                        return 2;
                    }
                    else
                    {
                        return 1;
                    }
                }
            });
        }


        mAdapter.addElem(new AccoutElemInfomation(R.string.C2_0_account_favurite,0,R.drawable.selector_btn_favorites, new AccoutElemInfomation.ElementClickedListner() {
            @Override
            public void onElementClick() {
                showFragment(FavouritesFragment.class, null);
            }
        }));


        // When offline an alert is shown, but the grid is still built.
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
        // picked up by the updateBadge call right after.
        PushPreferences.getPrefs().registerOnSharedPreferenceChangeListener(this);
        updateBadge();
        DebugUtils.endTimeMeasure(62, "Accountfrag: Resume ");
    }

    @Override
    public void onPause() {
        super.onPause();
        PushPreferences.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Writes the counts into the element objects and redraws the rows on screen.
     */
    private void updateBadge()
    {
        if(mChatElem != null)
        {
            // Counts are read fresh from push preferences, not from the changed key, so either key
            // updates both badges.
            mChatElem.badgeCount = PushPreferences.getChatBudge();
        }
        if(mCallElem != null)
        {
            mCallElem.badgeCount = PushPreferences.getCallBadge();
        }
        // Redraws every row, since updateBadge does not track which entry changed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // Only the message-received and missed-call keys cause a refresh. Other keys are ignored,
        // and both cases run the same full refresh.
        switch (key)
        {
            case "msg_received":
                updateBadge();
                break;
            case "call_missed":
                updateBadge();
                break;
        }
    }
}
