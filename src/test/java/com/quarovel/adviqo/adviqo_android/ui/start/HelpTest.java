/*
 * Tests the help screens across two starts. A signed-in user whose email and own password are set
 * gets MainActivity with no action and is sent on to HelpActivity, which marks the help as shown.
 * The fourth page's text is computed from the server config, and moving to the fifth page finishes
 * the activity. A second start through SplashScreen reaches MainActivity without the help, and the
 * action bar's back button there opens HelpActivity again.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppTestBase {

    @Test
    public void helpShowsOnceOnFirstStartAndFromTheActionBarWithTheWelcomeGift() throws Exception {
        User user = signedInUser(true, 0);
        // all a payment needs is set, so the first start gets no "complete" action
        master("PUT", "users/" + user.getObjectId(), new JSONObject().put("email", "home" + System.nanoTime() + "@example.com").put("ownPasswordSet", true));
        // Drops the cached profile so the launch reads the updated user.
        AQContext.getProfile().resetMyUser();
        MainActivity main = launchApp(false);
        assertNull(main.getIntent().getAction());
        HelpActivity help = followStarted();
        assertTrue(Prefs.isHelpScreenAlreadyShown());

        // the last page shows the welcome gift of the config in messages and call minutes
        JSONObject config = master("GET", "config", null).getJSONObject("params");
        int gift = config.getInt("welcomeGift");
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
        // Waits until the config's gift has reached Prefs, so the page does not show an older
        // value.
        waitFor("config", () -> Prefs.getCurrentActiveWelcomeGiftCoins() == gift, 10000);
        pager.setCurrentItem(3);
        idleFor(500);
        // A FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this finds page 3.
        TextView text = (TextView) help.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3")
                .getView().findViewById(R.id.help_text1);
        // Integer division rounds down; a gift of 100 with a chat cost of 30, for example, gives 3
        // messages.
        assertEquals("Your gift is enough for " + gift / config.getInt("costChatRandom") + " messages or "
                + gift / config.getInt("costCallRandom") + " call minutes.", text.getText().toString());
        pager.setCurrentItem(4); // swiping past the gift closes the help
        assertTrue(help.isFinishing());

        // the next start goes straight home; the action bar's help button opens it again
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Gives the splash time to start MainActivity, which followStarted then takes.
        idleFor(4100);
        MainActivity again = followStarted();
        // Nothing further was started after MainActivity, so the help did not open again.
        assertNull("help only once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        again.findViewById(R.id.actionbar_back).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getClassName());
    }
}
