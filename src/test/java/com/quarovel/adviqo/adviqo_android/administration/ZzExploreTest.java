package com.quarovel.adviqo.adviqo_android.administration;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ZzExploreTest extends AppTestBase {
    @Test
    public void explore() throws Exception {
        signedInUser(true, 100);
        com.quarovel.adviqo.adviqo_android.utils.Prefs.setHelpScreenAlreadyShown(true);
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 40; i++) { idleFor(100); Thread.sleep(50); }
        Track.sendEvent("action", "rate reader");
        Track.trackeRevenue(199, "USD");
        for (int i = 0; i < 40; i++) { idleFor(100); Thread.sleep(50); }
        for (ShadowLog.LogItem li : ShadowLog.getLogs()) {
            if (li.tag.contains("GA") || li.tag.contains("Flurry") || li.tag.toLowerCase().contains("adjust") || li.tag.contains("Track"))
                System.out.println("LOG " + li.type + " " + li.tag + ": " + li.msg + (li.throwable != null ? " " + li.throwable : ""));
        }
    }
}
