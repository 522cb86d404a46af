package com.quarovel.adviqo.adviqo_android.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.FavouritesFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    static Fragment shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.frag_place1);
    }

    /** Opens the account grid from the side menu, as the user does, and returns its RecyclerView. */
    static RecyclerView openAccount(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_main_account).performClick();
        waitFor("account grid", () -> shown(main) instanceof AccountFragment, 10000);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_recycler);
        waitFor("tiles", () -> grid.getChildCount() > 0, 5000);
        return grid;
    }

    static String tileText(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.btn_acc_elem_image)).getText().toString();
    }

    @Test
    public void accountGridOpensEveryScreenAndShowsTheChatBadge() throws Exception {
        signedInUser(true, 0);
        Prefs.setCallEnabled(true);
        PushPreferences.updateChatCount("reader1");
        PushPreferences.updateChatCount("reader1");
        MainActivity main = launchApp(true);
        RecyclerView grid = openAccount(main);

        Class<?>[] screens = {CallHistoryFragment.class, ChatHistoryFragment.class, BalanceFragment.class,
                ProfileFragment.class, FavouritesFragment.class};
        assertEquals(screens.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            System.out.println("tile " + i + " " + tileText(grid, i));
        }
        TextView chatBadge = (TextView) grid.getChildAt(1).findViewById(R.id.btn_acc_elem_badge);
        assertEquals(View.VISIBLE, chatBadge.getVisibility());
        assertEquals("2", chatBadge.getText().toString());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_acc_elem_badge).getVisibility());

        for (int i = 0; i < screens.length; i++) {
            final int n = i;
            RecyclerView g = (RecyclerView) main.findViewById(R.id.account_recycler);
            g.getChildAt(i).performClick();
            waitFor("screen " + screens[i].getSimpleName(), () -> screens[n].isInstance(shown(main)), 10000);
            main.onBackPressed();
            waitFor("back to the grid", () -> shown(main) instanceof AccountFragment, 5000);
            waitFor("tiles", () -> ((RecyclerView) main.findViewById(R.id.account_recycler)).getChildCount() > 0, 5000);
        }
    }
}
