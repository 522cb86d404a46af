/*
 * Shows a scrolling list of readers fed page by page by a ChooseReaderPagingAdapter, and opens a
 * reader's details when a row is tapped. onViewCreated wires everything: the header row, click
 * handling, the two fade images, and, only when the network is online, the swipe-to-refresh
 * layout, the adapter and a loader listener that stops the refresh spinner when loading ends. The
 * adapter is created once and kept for later view rebuilds. A swipe goes through onRefresh, which
 * calls a static ReaderPagingLoader method and then forces the adapter to reload. The first
 * visible row is saved under "firstVisiblePosition" and read back before the adapter is attached.
 */
package com.quarovel.adviqo.adviqo_android.ui.chooser;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.loader.ReaderPagingLoader;
import com.quarovel.adviqo.adviqo_android.loader.TimeoutListener;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingAdapter;

public class ChooseReaderFragment extends BasicFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created on the first online onViewCreated and reused afterwards, so a rebuilt view gets the
     * same adapter instance.
     */
    ChooseReaderPagingAdapter mAdapter;
    ListView listView;
    private SwipeRefreshLayout mSwipeLayout;
    View rootView;
    /**
     * Updated in onPause with the list's first visible position.
     */
    int listViewPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_reader, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // Timing id 64 is closed by the endTimeMeasure call with the same id at the end of this
        // block.
        DebugUtils.startTimeMeasure(64);
        if (getView() != null) {

            listView = (ListView) rootView.findViewById(R.id.choose_reader_list);
            View headerView = ViewUtils.getHeaderView(getActivity());
            // The header is added before setAdapter is called, which older ListView versions
            // require.
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Click positions count the header rows too, so they are shifted back: with
                    // one header, a tap at position 1 maps to adapter item 0.
                    int pos = position - listView.getHeaderViewsCount();
                    Reader reader = mAdapter.getItem(pos);
                    if (reader != null) {
                        // Only the object id goes into the arguments; the Reader object itself is
                        // stored in GenericGlobalsApplication.INSTANCE under Reader.class and that
                        // id just before the details fragment is shown.
                        GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, reader.getObjectId(), reader);
                        Bundle args = ReaderDetailsFragment.createArguments(reader.getObjectId(), true);
                        showFragment(ReaderDetailsFragment.class, args);
                    }
                }
            });

            ImageView fader = (ImageView) rootView.findViewById(R.id.faderImage);
            // Both faders decode the same background drawable; this top one is sized to twice the
            // action bar height, the bottom one to the fade_bottom dimension.
            fader.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background),
                    ViewUtils.getActionBarSize(getActivity()) * 2, 0, true, 0.5f, 1));

            ImageView faderBottom = (ImageView) rootView.findViewById(R.id.faderImage_favourite_bottom);
            faderBottom.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background),
                    (int) AQContext.getDimension(R.dimen.fade_bottom), 0, false, 0.5f, 1));

            // When offline only an alert is shown: no adapter, swipe listener or loader listener
            // is attached in that case.
            if (!Utils.isNetworkOnline()) {
                ViewUtils.showNetworkErrorAlert(getActivity());
            } else {
                // Runs before the adapter is set; the saved row index defaults to 0 when the key
                // is absent.
                restoreSavedInstanceState(savedInstanceState);

                // pull-to-refresh reloads the reader list
                mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
                mSwipeLayout.setOnRefreshListener(this);
                mSwipeLayout.setColorScheme(R.color.textcolor_title, android.R.color.holo_red_light,
                        android.R.color.holo_orange_dark, android.R.color.holo_orange_light);

                if (mAdapter == null) {
                    // false is passed as loadFavouritesOnly; the adapter hands it to every
                    // ReaderPagingLoader it creates.
                    mAdapter = new ChooseReaderPagingAdapter(getActivity(), getLoaderManager(), false, new TimeoutListener() {

                        @Override
                        public void onTimeOut() {
                            // On a loader timeout, COMMAND_GO_BACK is passed to executeCommand with
                            // no argument.
                            executeCommand(MainActivity.COMMAND_GO_BACK, null);
                        }
                    });
                }
                mAdapter.setOnLoaderListener(new GenericPagingAdapter.LoaderListener() {

                    @Override
                    public void onLoading(boolean isLoading) {
                        // Only the end of a load matters here; it clears the swipe spinner whether
                        // the load came from a swipe or from paging.
                        if (!isLoading) {
                            showLoadNextReadersProcess(false);

                            /*
                             * stop swipe thingy
                             */
                            mSwipeLayout.setRefreshing(false);
                        }

                    }
                });

                listView.setAdapter(mAdapter);
            }

            DebugUtils.endTimeMeasure(64, "ChooseReaderFragment: onVieCreated");

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listView != null) {
            // listView is null if onViewCreated never got past its getView() check, so nothing is
            // recorded then.
            listViewPosition = listView.getFirstVisiblePosition();
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition", 0);

            listView.setSelection(firstVisiblePosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            // Stored under the same key that restoreSavedInstanceState reads back.
            outState.putInt("firstVisiblePosition", listView.getFirstVisiblePosition());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.C4_0_choose_reader);
    }

    private void reloadContent() {
        // Skips the reload once the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            mAdapter.forceReload();
        }

    }

    private void showLoadNextReadersProcess(boolean b) {

        if (getView() == null) {
        }

    }

    @Override
    public void onRefresh() {
        // The static loader call comes before reloadContent, so whatever it sets is in place when
        // forceReload starts the new load.
        ReaderPagingLoader.setloadReadersFromParseForNextLoad();
        reloadContent();
    }
}
