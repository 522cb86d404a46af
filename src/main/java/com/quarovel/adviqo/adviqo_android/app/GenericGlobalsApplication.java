package com.quarovel.adviqo.adviqo_android.app;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Application base: the static app instance, and an in-memory cache of objects by type and id
 * that lets screens hand loaded objects (e.g. a Reader) to the next screen.
 */
public class GenericGlobalsApplication extends Application {

    /**
     * Set in onCreate; null before the Application object is created.
     */
    public static GenericGlobalsApplication INSTANCE;

    private final Map<String, Object> mInstances = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }

    public synchronized <T> void putInstance(Class<T> type, String id, T value) {
        // The key is class name plus id, so equal ids of different types never collide. Entries
        // are never removed.
        mInstances.put(type.getName() + "/" + id, value);
    }

    /**
     * @return the cached object, or null if none was put for this type and id
     */
    public synchronized <T> T getInstance(Class<T> type, String id) {
        return type.cast(mInstances.get(type.getName() + "/" + id));
    }
}
