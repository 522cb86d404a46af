/*
 * Checks the account grid the side menu opens: its tile count, the span of the last tile, the chat
 * badge count fed by PushPreferences, and that each tile opens its screen. openAccount reaches the
 * grid the way a user does and waits for tiles to be laid out, and spanSize reads the
 * GridLayoutManager's lookup for a position. The test runs once with calls enabled and five tiles,
 * then with calls off and four tiles.
 */
package com.quarovel.adviqo.adviqo_android.ui.account;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.FavouritesFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AccountTest extends AppTestBase {

    /** Opens the account grid from the side menu, as the user does, and returns its RecyclerView. */
    public static RecyclerView openAccount(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_main_account).performClick();
        waitFor("account grid", () -> shown(main) instanceof AccountFragment, 10000);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_recycler);
        // Tiles must be laid out before returning, since getChildAt on a RecyclerView with no
        // children gives null.
        waitFor("tiles", () -> grid.getChildCount() > 0, 5000);
        return grid;
    }

    /**
     * Reads a position's span from the grid's lookup; the test expects 2 for a lone last tile in
     * an odd count and 1 when the count is even.
     */
    static int spanSize(RecyclerView grid, int position) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(position);
    }

    @Test
    public void accountGridOpensEveryScreenAndShowsTheChatBadge() throws Exception {
        signedInUser(true, 0);
        AQContext.getProfile().resetMyUser(); // a new process has no cached profile
        Prefs.setCallEnabled(true);
        // Each updateChatCount call adds one, even for the same reader: the two calls here give a
        // badge of 2, and one more later gives 3.
        PushPreferences.updateChatCount("reader1");
        PushPreferences.updateChatCount("reader1");
        MainActivity main = launchApp(true);
        RecyclerView grid = openAccount(main);

        Class<?>[] screens = {CallHistoryFragment.class, ChatHistoryFragment.class, BalanceFragment.class,
                ProfileFragment.class, FavouritesFragment.class};
        // Tiles follow the order of screens, so index 1 is chat history, whose badge is checked.
        assertEquals(screens.length, grid.getAdapter().getItemCount());
        assertEquals("the odd fifth tile fills its row", 2, spanSize(grid, 4));
        TextView chatBadge = (TextView) grid.getChildAt(1).findViewById(R.id.btn_acc_elem_badge);
        assertEquals(View.VISIBLE, chatBadge.getVisibility());
        assertEquals("2", chatBadge.getText().toString());
        PushPreferences.updateChatCount("reader2"); // a message while the grid is shown
        waitFor("badge 3", () -> "3".equals(((TextView) ((RecyclerView) main.findViewById(R.id.account_recycler)).getChildAt(1)
                .findViewById(R.id.btn_acc_elem_badge)).getText().toString()), 5000);
        // Call history at index 0 has no count, so its badge is hidden entirely.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_acc_elem_badge).getVisibility());

        List<Class<?>> opened = new ArrayList<>(); // a screen may leave at once (Balance without Play billing)
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                opened.add(f.getClass());
            }
        }, false);
        // Each tile is tapped in turn. The grid is fetched again on each pass because going back
        // gives a new view, and back is pressed only when the screen did not already leave by
        // itself.
        for (int i = 0; i < screens.length; i++) {
            final Class<?> screen = screens[i];
            ((RecyclerView) main.findViewById(R.id.account_recycler)).getChildAt(i).performClick();
            waitFor(screen.getSimpleName(), () -> opened.contains(screen), 10000);
            if (!(shown(main) instanceof AccountFragment)) main.onBackPressed();
            waitFor("back on the grid", () -> shown(main) instanceof AccountFragment
                    && ((RecyclerView) main.findViewById(R.id.account_recycler)).getChildCount() > 0, 5000);
        }

        // With calls off the call history tile disappears, chat history moves to index 0, and the
        // fourth tile of an even count spans 1.
        Prefs.setCallEnabled(false); // no call history tile: four tiles, two a row
        main.onBackPressed();
        grid = openAccount(main);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(1, spanSize(grid, 3));
        grid.getChildAt(0).performClick();
        waitFor("chat history", () -> shown(main) instanceof ChatHistoryFragment, 10000);
    }
}
