package com.quarovel.adviqo.adviqo_android.views.generic;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.List;

/**
 * Base class for an adapter that provides paging on demand.
 * This implementation uses a GenericPagingLoader to load the items
 * that the adapter should display
 */
public abstract class GenericPagingAdapter<T> extends GenericAdapter<T> implements LoaderManager.LoaderCallbacks<TaskResult<List<T>>> {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_NEXT_PAGE = 1;

    private static final String TAG = GenericPagingAdapter.class.getSimpleName();
    /**
     * Loader id is fixed, so all instances sharing one LoaderManager use the same loader.
     */
    private static final int LOADER_ID = 42;

    /**
     * The LoaderManager which should be used to properly manage the lifecycle
     * of the {@link GenericPagingLoader}.
     */
    LoaderManager mLoaderManager;

    /**
     * The loader that loads the pages for this adapter.
     */
    GenericPagingLoader<T> mLoader;

    public LoaderListener mListener;

    public interface LoaderListener {
        void onLoading(boolean loading);
    }

    /**
     * constructor with init loaderManager
     * @param context android context to get the layout inflater service
     * @param loaderManager A loaderManager to manage the lifecycle of the loader.
     * @param initList Items that are already loaded
     */
    public GenericPagingAdapter(Context context, LoaderManager loaderManager, List<T> initList) {
        super(context, initList);
        mLoaderManager = loaderManager;
    }

    /**
     * constructor with init loaderManager
     * @param context android context to get the layout inflater service
     * @param loaderManager A loaderManager to manage the lifecycle of the loader.
     */
    public GenericPagingAdapter(Context context, LoaderManager loaderManager) {
        super(context);
        mLoaderManager = loaderManager;
    }

    public void setOnLoaderListener(LoaderListener listener) {
        mListener = listener;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Counts one extra row for the loading view while a next page can be loaded.
     * See {@link GenericAdapter#getCount()}
     */
    @Override
    public final int getCount() {
        // While another page may exist, the last row is the loading row; with 20 items this
        // returns 21.
        return hasNextPage() ? super.getCount() + 1 : super.getCount();
    }

    /**
     * Restarts the paging loader, or initializes it if there is none yet.
     */
    public void forceReload() {
        GenericPagingLoader<T> loader = getLoaderInternal();
        if (loader != null) {
            if (loader.isLoading()) {
                // Stops a running load first so its result is not delivered after the restart.
                loader.stopLoading();
            }
            mLoaderManager.restartLoader(LOADER_ID, null, this);
        } else {
            mLoaderManager.initLoader(LOADER_ID, null, this);
        }
        if (mListener != null) {
            mListener.onLoading(true);
        }

        notifyDataSetChanged();
    }

    public boolean hasNextPage() {
        GenericPagingLoader<T> loader = getLoaderInternal();
        // Before any loader is attached, a next page is assumed, so the loading row is shown and
        // its view starts the first load.
        boolean hasNextPage = true;
        if (loader != null) {
            hasNextPage = loader.getHasNextPage();
        }
        Log.d(TAG, "hasNextPage: " + hasNextPage + " loader: " + loader);
        return hasNextPage;
    }

    /**
     * Loads the next page using the loader.
     */
    public void loadNextPage() {
        GenericPagingLoader<T> loader = getLoaderInternal();
        if (loader != null) {
            // Skips the request while a load is running, since getLoadingView may be called
            // repeatedly for the same row.
            if (!loader.isLoading()) {
                loader.loadNextPage();
                if (mListener != null) {
                    mListener.onLoading(true);
                }
            }
        } else {
            // No loader yet: initLoader creates it through onCreateLoader, and its start triggers
            // the first load.
            mLoaderManager.initLoader(LOADER_ID, null, this);
            if (mListener != null) {
                mListener.onLoading(true);
            }
        }
    }

    /**
     * Return the internal loader of the current GenericPagingAdapter.
     * @return The not null internal loader or null if there is none attached.
     */
    private GenericPagingLoader<T> getLoaderInternal() {
        if (mLoader != null) {
            return mLoader;
        } else {
            // Looks the loader up by id and caches it; the result stays null until the
            // LoaderManager has one.
            mLoader = (GenericPagingLoader<T>) mLoaderManager.<TaskResult<List<T>>>getLoader(LOADER_ID);
            return mLoader;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the extra last row counted by getCount is the loading row.
        return position==getCount()-1 && hasNextPage() ? VIEW_TYPE_NEXT_PAGE : VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: items and the loading row.
        return VIEW_TYPE_NEXT_PAGE+1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getItemViewType(position)==VIEW_TYPE_ITEM ? getView(position, convertView) : getLoadingView();
    }

    /**
     * Returns the view that should be shown at the bottom of the list
     * to indicate that the page is being loaded
     * @return The {@link android.view.View} to show at the bottom of the list
     */
    public View getLoadingView() {
        // Showing the loading row is what requests the next page.
        if (hasNextPage()) {
            loadNextPage();
        }
        return new ProgressBar(mContext);
    }

    /**
     * Abstract method to get the view at the specified position.
     * This method cannot be used to add a paging view. To do this, override
     * {@link #getLoadingView()} view instead.
     *
     * @param position    The position where a view should be created
     * @param convertView The cached view to be reused if possible
     * @return The view being displayed at the position being passed
     */
    public abstract View getView(int position, View convertView);

    /**
     * Method to get the {@link GenericPagingLoader} that loads the items of this adapter.
     *
     * @return The loader to load all the objects into a ListView
     */
    public abstract GenericPagingLoader<T> getLoader();

    @Override
    public Loader<TaskResult<List<T>>> onCreateLoader(int id, Bundle args) {
        // Kept so getLoaderInternal finds the loader without asking the LoaderManager.
        mLoader = getLoader();
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<TaskResult<List<T>>> loader, TaskResult<List<T>> data) {
        if (data != null) {
            // On error the current items stay; the listener is still told loading ended.
            if (!data.hasError())
                setItems(data.result);
            if (mListener != null) {
                mListener.onLoading(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResult<List<T>>> loader) {

    }
}
