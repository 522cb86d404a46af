package com.quarovel.adviqo.adviqo_android.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as a device installs it: Robolectric takes this Test-prefixed subclass of the manifest's
 * application. A device grants the manifest's ACCESS_NETWORK_STATE at install, and Parse needs it when
 * it starts (else its saveEventually queue never runs). INTERNET stays ungranted here, so the analytics
 * libraries stay off and send nothing out of this machine; TrackTest grants it with their senders replaced.
 */
public class TestAQApp extends AQApp {
    @Override
    public void onCreate() {
        // Granted before super.onCreate, because Parse starts inside it.
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
