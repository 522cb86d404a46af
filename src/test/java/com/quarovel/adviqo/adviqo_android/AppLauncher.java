package com.quarovel.adviqo.adviqo_android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: Robolectric, the host, launches the manifest's launcher activity against the local
 * backend, lets the splash run and saves a PNG of the screen it reaches as target/start.png.
 * Not a test (surefire skips the name); run it with: mvn test -Dtest=AppLauncher (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {
    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launch intent names the launcher only by class name; asSubclass throws at once if
        // that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(cls, launch).setup().visible();
        // 4500 ms of looper time lets the splash's delayed start of the next screen run, and
        // followStarted then builds whatever was started.
        idleFor(4500);
        Activity screen = followStarted();
        // 100 rounds of 50 ms looper time and 30 ms real sleep give about 5 s of app time and 3 s
        // of wall time for replies coming in on other threads.
        for (int i = 0; i < 100; i++) { // let the screen load what it asks the backend for
            idleFor(50);
            Thread.sleep(30);
        }
        View root = screen.getWindow().getDecorView();
        // The window gets no size by itself, so it is measured and laid out at 480x800 to match
        // the bitmap drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + ", screen saved to " + out.getAbsolutePath());
    }
}
