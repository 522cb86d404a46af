/*
 * Robolectric tests of the main activity's right-hand drawer menu. Each navigation item must show
 * its screen and close the drawer, the preferences item flips to a second panel, and each text
 * item opens a MenuContentActivity whose text comes from WebTextLoader. openMenu clicks the action
 * bar button and pumps frames until the drawer is open. openPage opens the drawer only when
 * needed, clicks the item, follows the started activity and reads its text. forgetTexts and
 * loading reach WebTextLoader's static fields by reflection. The text test changes the
 * process-wide Locale and ProxySelector and restores both in finally.
 */
package com.quarovel.adviqo.adviqo_android.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.WebTextLoader;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MenuTest extends AppTestBase {
    /**
     * PAGE_ITEMS and PAGE_FILES are parallel arrays: index i pairs a menu item with the base name
     * of its server HTML file. For example, index 2 pairs menu_prefs_general_cond with "terms".
     * Both arrays must keep the same length and order.
     */
    static final int[] PAGE_ITEMS = {R.id.menu_faq, R.id.menu_prefs_support, R.id.menu_prefs_general_cond,
            R.id.menu_prefs_policy, R.id.menu_prefs_license, R.id.menu_prefs_imprint};
    static final String[] PAGE_FILES = {"faq", "support", "terms", "privacy", "license", "imprint"};

    /** Lets the drawer slide: its animation steps when the screen is drawn. */
    static void frames(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        // An off-screen bitmap the size of the decor view gives draw() a target, and each draw
        // steps the drawer animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each of the 60 steps idles 16 ms and then draws once, about 960 ms of simulated time in
        // all.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    static void openMenu(MainActivity main) {
        main.findViewById(R.id.actionbar_settings).performClick();
        frames(main);
        // The assert here makes every caller fail at the click if the drawer did not open.
        assertTrue(((DrawerLayout) main.findViewById(R.id.main_layout)).isDrawerOpen(Gravity.RIGHT));
    }

    static String openPage(MainActivity main, int item) throws Exception {
        if (!((DrawerLayout) main.findViewById(R.id.main_layout)).isDrawerOpen(Gravity.RIGHT)) {
            openMenu(main); // it stays open under a text page
        }
        main.findViewById(item).performClick();
        // The click starts a new activity, and the text page is read from that activity's
        // TextView.
        MenuContentActivity page = followStarted();
        return ((TextView) page.findViewById(R.id.menu_content_text)).getText().toString();
    }

    static String serverText(String name) throws IOException {
        // The served HTML file is rendered through Html.fromHtml so it can be compared with the
        // plain text of the page's TextView. The path is relative to the working directory.
        return Html.fromHtml(new String(Files.readAllBytes(Paths.get("stubs/server/data/texts/" + name + ".html")), "UTF-8")).toString();
    }

    /** Empties WebTextLoader's downloaded texts, as in a new process. */
    static void forgetTexts() throws Exception {
        for (String f : new String[]{"mFAQ", "mGeneralCond", "mLicense", "mImprint", "mPrivacyPol", "mSupport"}) {
            // getDeclaredField throws if any of these field names no longer exists in
            // WebTextLoader.
            Field field = WebTextLoader.class.getDeclaredField(f);
            field.setAccessible(true);
            // The fields are static, so set takes null as the instance.
            field.set(null, "");
        }
    }

    static boolean loading() throws Exception {
        Field f = WebTextLoader.class.getDeclaredField("mAlreadyLoading");
        f.setAccessible(true);
        // This reads the loader's static busy flag, which lets a test wait until a download
        // attempt has ended, whether it succeeded or failed.
        return f.getBoolean(null);
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        signedInUser(true, 0);
        Prefs.setCallEnabled(true); // as the config of an earlier start left it
        MainActivity main = launchApp(true);
        // items and screens are parallel arrays. The order matters because home comes last and the
        // back-stack count is checked after it.
        int[] items = {R.id.menu_random_reader, R.id.menu_chooser_reader, R.id.menu_main_account, R.id.menu_home};
        Class<?>[] screens = {RandomChooserFrag.class, ChooseReaderFragment.class, AccountFragment.class, TimelineFragment.class};
        for (int i = 0; i < items.length; i++) {
            openMenu(main);
            main.findViewById(items[i]).performClick();
            frames(main);
            final Class<?> screen = screens[i];
            // Polls for up to 10 s until the fragment shown in the main activity is an instance of
            // the expected class.
            waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)), 10000);
            assertFalse(((DrawerLayout) main.findViewById(R.id.main_layout)).isDrawerOpen(Gravity.RIGHT));
        }
        // home drops the three screens before it from the history: only home itself is on it
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        openMenu(main);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.flipper);
        main.findViewById(R.id.menu_preferences).performClick();
        // Child 0 is the menu list and child 1 the preferences panel; the back button returns the
        // flipper to 0.
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(((TextView) main.findViewById(R.id.menu_prefs_version)).getText().toString().contains("1.4.0"));
        main.findViewById(R.id.menu_prefs_back).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void textPagesComeFromTheServerInTheDeviceLanguage() throws Exception {
        // The default locale and proxy selector are saved so finally can restore them for later
        // tests.
        Locale locale = Locale.getDefault();
        ProxySelector direct = ProxySelector.getDefault();
        try {
            forgetTexts();
            Locale.setDefault(Locale.GERMANY);
            // Only paths starting with /open/ go through a proxy at a local address. Text
            // downloads therefore fail, while other requests, such as sign-in, go direct.
            ProxySelector.setDefault(new ProxySelector() { // the open text service can't be reached
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(uri.getPath().startsWith("/open/")
                            ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
                }

                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            signedInUser(true, 0);
            MainActivity main = launchApp(true);
            String offline = AQContext.getResString(R.string.offline_faq);
            // Before any text has arrived, the FAQ page shows the bundled offline string.
            assertEquals(offline, openPage(main, R.id.menu_faq));
            waitFor("failed load", () -> !loading(), 10000);
            // After the failed attempt ends, opening the page again still falls back to the
            // offline text.
            assertEquals(offline, openPage(main, R.id.menu_faq));

            ProxySelector.setDefault(direct);
            waitFor("load", () -> !loading(), 10000);
            // Even with direct connections back, the page opened now still shows offline text. The
            // test then waits until the loader is idle and the FAQ text differs from offline.
            assertEquals("still offline until loaded", offline, openPage(main, R.id.menu_faq));
            waitFor("texts", () -> !loading() && !WebTextLoader.getFAQText().equals(offline), 10000);
            for (int i = 0; i < PAGE_ITEMS.length; i++) {
                // With the German locale each page must equal its "_de" file; index 0, for
                // example, compares against "faq_de".
                assertEquals(serverText(PAGE_FILES[i] + "_de"), openPage(main, PAGE_ITEMS[i]));
            }

            forgetTexts();
            Locale.setDefault(Locale.US);
            // The cache is cleared and the locale switched to US, and an explicit reload must then
            // bring the "_en" imprint.
            WebTextLoader.loadAllExternalTexts();
            waitFor("english texts", () -> !loading(), 10000);
            assertEquals(serverText("imprint_en"), openPage(main, R.id.menu_prefs_imprint));
        } finally {
            // Restored even when an assertion fails, so later tests keep direct connections and
            // the original locale.
            ProxySelector.setDefault(direct);
            Locale.setDefault(locale);
        }
    }
}
