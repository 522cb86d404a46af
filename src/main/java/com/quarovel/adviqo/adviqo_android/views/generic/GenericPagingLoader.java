package com.quarovel.adviqo.adviqo_android.views.generic;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader that implements infinite paging automatically.
 * The user just needs to provide a implementation for {@link #loadPage(int)},
 * the rest is managed by the loader.
 * But to use the loader correctly the following methods should be used correctly:
 *
 * <ul>
 *     <li>{@link #setCurrentPage(int)} before the first call of {@link #loadNextPage()}</li>
 *     <li>{@link #setItemsPerPage(int)} before the first call of {@link #loadNextPage()}</li>
 * </ul>
 *
 * Note that {@link #loadNextPage()} doesn't call {@link #loadPage(int)} directly. Instead it
 * just {@link #forceLoad()} the loader. Now the lifecycle methods are called internally so
 * {@link #loadInBackground()} is called in a background thread and calls {@link #loadPage(int)}.
 *
 */
public abstract class GenericPagingLoader<T> extends GenericLoader<TaskResult<List<T>>> {

    private static final String TAG = GenericPagingLoader.class.getSimpleName();

    /**
     * Pages keyed by page number; getData concatenates them in ascending key order.
     */
    private SparseArray<List<T>> mData = null;

    private boolean mIsLoading = false;

    private int mCurrentPage = 0;
    /**
     * With the default, a page would need Integer.MAX_VALUE items to signal another page, so
     * paging effectively stops after the first delivery unless this is set.
     */
    private int mItemsPerPage = Integer.MAX_VALUE;
    private int mTotalPages = Integer.MIN_VALUE;
    /**
     * Indicates if there is another page that can be loaded
     */
    private boolean mHasNextPage = true;
    /**
     * Set when the last load failed, so the next page asked for is that page again
     */
    private boolean mLastLoadFailed = false;

    public GenericPagingLoader(Context context) {
        super(context);
        init();
    }

    private void init() {
        mCurrentPage = 0;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Overrides the current page with the specified value.
     * @param value  the new current Page
     */
    public void setCurrentPage(int value) {
        mCurrentPage = value;
    }

    public int getItemsPerPage() {
        return mItemsPerPage;
    }

    /**
     * Sets the amount of items that should be loaded per page
     * @param value  the new amount of items per page
     */
    public void setItemsPerPage(int value) {
        mItemsPerPage = value;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    /**
     * sets the current amount of Pages in the response
     * @param value  the new amount of pages
     */
    public void setTotalPage(int value) {
        mTotalPages = value;
    }

    /**
     * Loads the next page, currentPage + 1
     */
    public void loadNextPage() {
        Log.d(TAG, "loadNextPage");
        if (getHasNextPage()) {
            // The page counter advances before the load, so loadInBackground reads the new page
            // number; after a failed load it stays, so the failed page is asked for again.
            if (!mLastLoadFailed) {
                mCurrentPage++;
            }
            forceLoad();
        }
    }

    @Override
    public void forceLoad() {
        mIsLoading = true;
        super.forceLoad();
    }

    /**
     * Calls internal {@link #loadPage(int)}
     * This method is called in a background thread; its result
     * is delivered to the UI thread afterwards.
     * @return A result object with a wrapped list of items from type <T> and optional errors, but wrapped in a TaskResult
     */
    @Override
    public final TaskResult<List<T>> loadInBackground() {
        // Set again here because loads may also be started by the framework, not only through
        // forceLoad.
        mIsLoading = true;

        TaskResult<List<T>> result;
        try {
            Log.d(TAG, "loadPage: " + getCurrentPage());
            List<T> items = loadPage(getCurrentPage());
            // A null list from loadPage throws here and becomes an error result.
            Log.d(TAG, "items laoded: " + items.size());

            result = new TaskResult<List<T>>(items);
        } catch (Exception e) {
            result = new TaskResult<List<T>>(e, e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Sub-classes must generate their lists by overriding this method.
     *
     * @param currentPage the number of the next loaded page
     * @return loaded items
     */
    protected abstract List<T> loadPage(int currentPage) throws Exception;

    @Override
    public void deliverResult(TaskResult<List<T>> data) {
        Log.d(TAG, "deliverResult");
        mIsLoading = false;
        // Errors pass through unchanged; mHasNextPage and the cache are not touched.
        if (data != null && data.hasError()) {
            mLastLoadFailed = true;
            super.deliverResult(data);
        } else {
            if (mHasNextPage) {
                //hasNextPage can only be changed from true to false here
                mHasNextPage = data == null || data.result.size() == mItemsPerPage;
            }
            Log.d(TAG, "deliverResult: hasNextPage = " + mHasNextPage + " data = " + (data == null ? "null" : data.result.size()));
            if(data != null) {
                if (mData == null) {
                    mData = new SparseArray<>();
                }
                mLastLoadFailed = false;
                // Stored under the current page, so reloading the same page replaces it instead of
                // duplicating items.
                mData.put(getCurrentPage(), data.result);
            }
            Log.d(TAG, "deliverResult: mCurrentPage = " + mCurrentPage + " mData size = " + mData.size());

            // The adapter always receives all cached pages together, not only the new page.
            TaskResult<List<T>> newResult = new TaskResult<>(getData());
            super.deliverResult(newResult);
        }
    }

    public List<T> getData() {
        List<T> data = new ArrayList<>();
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                int key = mData.keyAt(i);
                List<T> page = mData.get(key);
                data.addAll(page);
            }
        }
        return data;
    }

    public void clearCache() {
        if (mData != null) {
            mData.clear();
        }
    }

    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading");
        if (mData != null) {
            // Cached data exists, so it is redelivered through the null path instead of loading
            // again.
            this.deliverResult(null);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        mIsLoading = false;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // After a reset the next start loads again; mCurrentPage and mHasNextPage are kept.
        mData = null;
    }

    /**
     * Returns boolean indicating weather the loader is currently loading anything
     *
     * @return true if loading is ongoing
     */
    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Returns a boolean indicating weather an other page can be loaded.
     * This stays true until a delivered page had a size other than the items per page.
     * @return true if a loadNextPage is likely to load a page of items
     */
    public boolean getHasNextPage() {
        return mHasNextPage;
    }
}
