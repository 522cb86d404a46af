package com.quarovel.adviqo.adviqo_android.views.generic;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Common base of the app's generic loaders.
 */
public abstract class GenericLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Adds no behaviour; subclasses implement loadInBackground as for any AsyncTaskLoader.
     */
    public GenericLoader(Context context) {
        super(context);
    }
}
