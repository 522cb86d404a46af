package com.quarovel.adviqo.adviqo_android;

import android.os.Handler;
import android.os.Looper;

/**
 * Callbacks for results computed off the main thread.
 */
public class Callbacks {

    /**
     * Subclass to receive a boolean computed on a worker thread; postResult hands it to onResult.
     */
    public static abstract class BooleanCallback {

        public abstract void onResult(boolean result);

        /**
         * Can be called from any thread; onResult always runs on the main thread.
         */
        public void postResult(final boolean result) {
            // Posting always queues the call, so onResult runs later even when postResult is
            // called on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResult(result);
                }
            });
        }
    }
}
