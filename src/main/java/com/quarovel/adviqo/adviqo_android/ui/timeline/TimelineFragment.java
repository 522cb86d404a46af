package com.quarovel.adviqo.adviqo_android.ui.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Home screen: the timeline of marketing texts and answered questions (TimelineData), shown by
 * TimelineAdapter. A load-more row at the end fetches the next page of 10 when it comes into
 * view; tapping an answer opens the reader's details.
 */
public class TimelineFragment extends BasicFragment implements TimelineAdapter.ElementClickedListener,
        TimelineAdapter.PagingListener, TimelineData.TimelineDataProvider, TimelineData.TimelinePagingProvider {

    private TimelineAdapter mAdapter;
    private ListView mListView;
    private View mProgress;
    /**
     * A single load-more row, reused so each page can take the same row out and put it back at the
     * end.
     */
    private final TimelineEntry mLoadMoreEntry = new TimelineEntry((Date) null);
    /**
     * Blocks a second page request while one is running; cleared in onMoreData.
     */
    private boolean mPageLoading = false;

    public TimelineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        mListView = (ListView) getView().findViewById(R.id.timeline_list);
        mProgress = getView().findViewById(R.id.timeline_progress);

        // Kept when the view is recreated, so items already loaded show at once and the spinner
        // stays hidden.
        if (mAdapter == null) {
            mAdapter = new TimelineAdapter(getActivity(), this, this);
        }
        mListView.setAdapter(mAdapter);
        // The spinner shows only while there is nothing to show yet.
        mProgress.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        // delivers the cached entries at once, then the fresh first page
        TimelineData.refreshTimelineData(this);
    }

    @Override
    public ActionbarStyle getActionbarStyle() {
        return new ActionbarStyle(false, "", "", 0, 0);
    }

    public void setVisibleContent(boolean visible) {
        if (mListView != null) {
            // INVISIBLE keeps the list's space in the layout, unlike GONE.
            mListView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onReaderClicked(Reader clickedReader) {
        if (clickedReader != null) {
            // ReaderDetailsFragment gets only the id; the loaded Reader is handed over through
            // this cache.
            GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, clickedReader.getObjectId(), clickedReader);
            showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(clickedReader.getObjectId(), true));
        }
    }

    @Override
    public void onCachedDataAvailable(ArrayList<TimelineEntry> entrys) {
        showEntries(entrys);
    }

    @Override
    public void onNewDataAvailable(ArrayList<TimelineEntry> entrys) {
        showEntries(entrys);
    }

    @Override
    public void onNoNewDataAvailable() {
        hideProgress();
    }

    private void showEntries(ArrayList<TimelineEntry> entrys) {
        // Copied, so adding the load-more row leaves the caller's list unchanged.
        ArrayList<TimelineEntry> items = new ArrayList<>(entrys);
        // the load-more row only follows real data: TimelineData pages need a filled cache
        if (!items.isEmpty()) {
            mLoadMoreEntry.setGone(false);
            items.add(mLoadMoreEntry);
        }
        mAdapter.setItems(items);
        hideProgress();
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNextPageRequest() {
        // the adapter asks on every bind of the load-more row
        if (!mPageLoading && !mLoadMoreEntry.isGone()) {
            mPageLoading = true;
            TimelineData.loadNextPage(this);
        }
    }

    @Override
    public void onMoreData(ArrayList<TimelineEntry> entrys) {
        // Cleared first, so the next bind of the load-more row can ask for another page.
        mPageLoading = false;
        // an empty page is the end of the timeline (or a failed load)
        mLoadMoreEntry.setGone(entrys.isEmpty());
        // The row is taken out so the page follows the last real entry; then it is put back at the
        // end.
        List<TimelineEntry> items = mAdapter.getItems();
        items.remove(mLoadMoreEntry);
        items.addAll(entrys);
        // Re-added even after an empty page; being gone, it is hidden and onNextPageRequest
        // ignores it.
        items.add(mLoadMoreEntry);
        mAdapter.setItems(items);
    }
}
