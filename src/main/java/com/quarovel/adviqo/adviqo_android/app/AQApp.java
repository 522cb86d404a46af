/*
 * Registers the Parse model subclasses on startup, then initializes Parse with the server URL, app
 * id and client key read from string resources, then starts tracking and the image loader.
 * Registration comes before Parse.initialize, and Parse is set up before the other services. Two
 * further helpers go through Parse: one points this device's installation at the current user on a
 * background thread, and the other loads the signed-in user's profile data once, guarded by a
 * static flag, unless forced.
 */
package com.quarovel.adviqo.adviqo_android.app;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQAttachment;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.ChatAbstract;
import com.quarovel.adviqo.adviqo_android.model.Country;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.Installation;
import com.quarovel.adviqo.adviqo_android.model.MarketingText;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.Rating;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.ReaderMethods;
import com.quarovel.adviqo.adviqo_android.model.ReaderTopics;
import com.quarovel.adviqo.adviqo_android.model.Timeline;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;

/**
 * The Application: connects Parse to the server named in res/values/settings.xml, registers the
 * model classes and starts tracking and the image loader.
 */
public class AQApp extends GenericGlobalsApplication {

    private static final String TAG = AQApp.class.getSimpleName();

    /**
     * Set to true only after both profile steps have run and never cleared in this class, so it
     * stays true for the life of the process.
     */
    private static boolean sUserDataLoaded = false;

    public static AQApp getInstance() {
        // Works because the base class stores this object in INSTANCE during onCreate; before that
        // it returns null.
        return (AQApp) INSTANCE;
    }

    @Override
    public void onCreate() {
        // super.onCreate sets INSTANCE first, so AQContext.getContext and getInstance work for
        // everything below.
        super.onCreate();

        // Subclasses first, so Parse builds these types for their class names (also _User and
        // _Installation).
        ParseObject.registerSubclass(AQAttachment.class);
        ParseObject.registerSubclass(AQChatMessage.class);
        ParseObject.registerSubclass(AQUser.class);
        ParseObject.registerSubclass(CallRequest.class);
        ParseObject.registerSubclass(ChatAbstract.class);
        ParseObject.registerSubclass(Country.class);
        ParseObject.registerSubclass(Favorite.class);
        ParseObject.registerSubclass(Installation.class);
        ParseObject.registerSubclass(MarketingText.class);
        ParseObject.registerSubclass(RandomChatRequest.class);
        ParseObject.registerSubclass(Rating.class);
        ParseObject.registerSubclass(Reader.class);
        ParseObject.registerSubclass(ReaderMethods.class);
        ParseObject.registerSubclass(ReaderTopics.class);
        ParseObject.registerSubclass(Timeline.class);
        ParseObject.registerSubclass(User.class);

        // The server values come from string resources, so pointing the app at another backend
        // needs no code change.
        Parse.Configuration.Builder config = new Parse.Configuration.Builder(this)
                .server(getString(R.string.backend_parse_server_url))
                .applicationId(getString(R.string.backend_parse_app_id))
                .clientKey(getString(R.string.backend_parse_client_key));
        // useLocalDatabase returns false, so the local datastore stays off; turning it on must
        // happen here, before initialize.
        if (AQContext.useLocalDatabase()) {
            config.enableLocalDataStore();
        }
        Parse.initialize(config.build());

        // Tracking and the image loader start only after Parse is initialized.
        Track.initTracker(this);
        ImageUtils.initImageLoader(this);
    }

    /**
     * Points this device's installation at the current user and saves it if that changed. Runs in
     * the background.
     */
    public void updateInstallation() {
        // A separate thread is used because save blocks on the network. A failed save is only
        // logged and not retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Installation installation = Installation.getCurrentInstallation();
                // updateUser reports whether anything changed; an unchanged installation is not
                // saved, which avoids a network round trip.
                if (installation.updateUser()) {
                    try {
                        installation.save();
                    } catch (ParseException e) {
                        Logg.w(TAG, "Saving the installation failed: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking: loads the current user's profile data (user object and credits), once, or again
     * when forced. Call it off the main thread.
     */
    public static void loadAllParseUserRelatedDataIfNotAlreadyLoaded(boolean force) {
        // With force true the data is reloaded even after an earlier successful load.
        if (sUserDataLoaded && !force) {
            return;
        }
        // The user object is reset first, then the credits are refreshed, both through the shared
        // profile from AQContext.
        AQContext.getProfile().resetMyUser();
        AQContext.getProfile().refreshLocalCredits(1);
        // Set only after both calls return; if either throws an unchecked exception the flag stays
        // false and the next call tries again.
        sUserDataLoaded = true;
    }
}
