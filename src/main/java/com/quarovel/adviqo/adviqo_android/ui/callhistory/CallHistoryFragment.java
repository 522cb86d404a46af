/*
 * Shows the user's call history in a sectioned list fed by a CallHistoryLoader under loader id 0.
 * onViewCreated shows a progress indicator with a timeout, links the sticky section header to
 * scrolling, and starts the loader when the network is online. onLoadFinished stops the indicator
 * and either builds a CallHistoryAdapter wrapped in a SectionsAdapter or shows an empty-state link
 * to RandomChooserFrag. While the fragment is resumed, local broadcasts and the adapter's reload
 * callback both go through reloadContent, which sets the loader's next-load flag and then creates
 * or restarts that same loader. Row presses and call actions open reader details or
 * CallSearchingFrag.
 */
package com.quarovel.adviqo.adviqo_android.ui.callhistory;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.loader.CallHistoryLoader;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.sections_listview.SectionsAdapter;

public class CallHistoryFragment extends BasicFragment implements LoaderManager.LoaderCallbacks<CallHistoryLoader.CallHistoryResultHolder> {
    private static final String TAG = CallHistoryFragment.class.getSimpleName();


    /**
     * Compared by the scroll listener against the section id of the first visible row; the header
     * text is rewritten only when the two differ.
     */
    private String mLastSectionID = "";
    /**
     * Null until the first non-empty load result, which is why the scroll listener checks it
     * before any lookup. Each such result replaces it with a new adapter.
     */
    CallHistoryAdapter adapter;
    SectionsAdapter<String> sectionsAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return AQContext.getResString(R.string.C5_0_call_history_header);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_history, container, false);
    }

    /**
     * The progress indicator and its timeout start here, before anything is loaded, and they are
     * stopped only from onLoadFinished.
     */
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        if (getView() != null) {

            showLoading(true);

            ListView listView = (ListView) getView().findViewById(R.id.history_listView);

            // Set Fader at the top and bottom
            ImageView fader = (ImageView) getView().findViewById(R.id.faderImage_call_history);
            fader.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), (ViewUtils.getActionBarSize(getActivity())*2), 0, true, 0.35f, 1));
            final ImageView faderBottom = (ImageView) getView().findViewById(R.id.faderImage_call_history_bottom);
            faderBottom.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), ((int) AQContext.getDimension(R.dimen.fade_bottom)), 0, false, 0.90f, 1));

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Update the sticky section header with the section of the first visible item
                    if (getView() != null && adapter != null) {

                        // The lookup is offset by two rows from the first visible one, e.g. first
                        // visible position 5 asks the adapter for the section of index 3.
                        String id = adapter.getSectionID(firstVisibleItem - 2);
                        if (!id.equals(mLastSectionID)) {
                            TextView header = (TextView) getView().findViewById(R.id.call_history_section_header);
                            header.setText(id);
                            ViewUtils.setFonts(header);
                        }
                    }
                }
            });


            // When offline, only the alert is shown and no loader starts, so onLoadFinished is not
            // reached from here and the progress indicator stays visible with its timeout pending.
            if (!Utils.isNetworkOnline()) {
                ViewUtils.showNetworkErrorAlert(getActivity());
            } else {
                // Id 0 is the id reloadContent looks up, so both paths act on the same loader.
                getLoaderManager().initLoader(0, null, this);
            }
        }

    }

    /**
     * Ignores the id and bundle: every loader this fragment requests is a CallHistoryLoader, and
     * both init calls pass id 0 with no arguments.
     */
    @Override
    public Loader<CallHistoryLoader.CallHistoryResultHolder> onCreateLoader(int i, Bundle bundle) {
        return new CallHistoryLoader(getActivity());
    }


    /**
     * The receiver is registered here and unregistered in onPause, so broadcasts refresh the list
     * only while the fragment is resumed; the two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {


        // Listens for ACTION_GET_CONTENT and the custom "refresh_call" action on the app-local
        // broadcast bus only, not on system-wide broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addAction("refresh_call");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    /**
     * Any matching broadcast reloads the call list; the intent's action and extras are not read.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive refresh Call list");
            reloadContent();
        }
    };

    /**
     * Shared by the broadcast receiver and the adapter's onReloadRequired callback. It does
     * nothing when the fragment has no activity, because the loader manager is reached through it.
     * The static flag is set in both branches before loading starts, so the load triggered right
     * after sees it.
     */
    private void reloadContent() {
        if (getActivity() != null) {
            Loader<CallHistoryLoader.CallHistoryResultHolder> loader = getLoaderManager().getLoader(0);

            // If no Loader exists, init it. If it exist, reload it
            if (loader == null) {
                CallHistoryLoader.setloadCallListFromParseForNextLoad();
                getLoaderManager().initLoader(0, null, this);
            } else {
                CallHistoryLoader.setloadCallListFromParseForNextLoad();
                loader.startLoading();
            }
        }
    }

    /**
     * True shows the progress view and arms the timeout; false cancels the timeout and hides the
     * view. Both branches call getView(), so they need the fragment's view to exist.
     */
    private void showLoading(boolean showLoading) {
        if (showLoading) {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // If no load finishes within 30000 ms, a timeout toast is shown and the app goes
            // back (COMMAND_GO_BACK); onLoadFinished cancels this through showLoading(false).
            startPauseHandler(30000L, new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showToast(getActivity(), R.string.toast_timeout);
                    executeCommand(MainActivity.COMMAND_GO_BACK, null);
                }
            });
        } else {
            stopPauseHandler();
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    /**
     * Each result rebuilds the list from scratch: a new adapter replaces any earlier one, or the
     * empty state is shown when the result is null or holds nothing.
     */
    @Override
    public void onLoadFinished(Loader<CallHistoryLoader.CallHistoryResultHolder> loader, CallHistoryLoader.CallHistoryResultHolder data) {
        showLoading(false);

        if (getView() != null) {
            final View no_calls_text = getView().findViewById(R.id.no_calls_text);
            final TextView no_calls_link = (TextView) getView().findViewById(R.id.no_calls_link);
            final TextView header = (TextView) getView().findViewById(R.id.call_history_section_header);

            if (data != null && data.hasAnyData()) {
                header.setVisibility(View.VISIBLE);
                no_calls_text.setVisibility(View.GONE);
                no_calls_link.setVisibility(View.GONE);

                ListView listView = (ListView) getView().findViewById(R.id.history_listView);
                adapter = new CallHistoryAdapter(listView, null, getActivity(), data, new CallHistoryAdapter.CallChatListener() {
                    @Override
                    public void onElementPressed(CallRequest elem) {
                        // No-call entries only react for the request category; other categories are ignored.
                        if (elem.isNoCall()) {
                            if (elem.getNoCallCategory() == CallRequest.CALL_CATEGORY_REQUEST)
                                showFragment(RandomChooserFrag.class, null);
                        } else if (elem.getCallState() == CallRequest.CallState.missed) {
                            // Missed entries open nothing, whether random or not; only the log
                            // line below runs for them.
                            if (elem.isRandomRequest()) {
                            }
                        } else {
                            // A non-missed, non-no-call entry without a reader returns here,
                            // before the log line.
                            if (elem.getReader() == null) return;
                            // The reader is stored in the application-wide instance registry under
                            // its object id, the same id that is passed in the fragment arguments
                            // below.
                            GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, elem.getReader()
                                                                                             .getObjectId(),
                                    elem.getReader()
                            );
                            showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(elem.getReader()
                                                                                                                .getObjectId(), true));
                        }
                        Log.d(TAG, "onItemPressed: " + elem);
                    }

                    @Override
                    public void onActionItemPressed(CallRequest elem, int actionID) {
                        // Only ACTION_ID_CALL is handled; any other action id does nothing.
                        switch (actionID) {
                            case ACTION_ID_CALL:
                                // The call action on a previous call needs a reader; missed calls fall
                                // back to a search without a reader when it is a random request or
                                // has no reader.
                                if (elem.getCallState() == CallRequest.CallState.previous && elem.getReader() != null) {
                                    showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(elem.getReader()));
                                } else if (elem.getCallState() == CallRequest.CallState.missed) {
                                    if (elem.isRandomRequest() || elem.getReader() == null) {
                                        showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(null));
                                    } else {
                                        showFragment(CallSearchingFrag.class, CallSearchingFrag.createArguments(elem.getReader()));
                                    }
                                }
                                break;
                        }

                    }

                    @Override
                    public void onReloadRequired() {
                        // Goes through the same path as a broadcast refresh, including setting the
                        // next-load flag.
                        reloadContent();
                    }
                });
                sectionsAdapter = new SectionsAdapter<>(adapter);
                listView.setAdapter(sectionsAdapter);
            } else {
                // Empty state: the sticky header is hidden and the underlined link opens
                // RandomChooserFrag, the same screen a no-call request entry opens.
                header.setVisibility(View.GONE);
                no_calls_text.setVisibility(View.VISIBLE);
                no_calls_link.setVisibility(View.VISIBLE);
                no_calls_link.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                no_calls_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment(RandomChooserFrag.class, null);
                    }
                });
            }
        }
    }


    /**
     * Nothing is released here; the list keeps its last adapter and data.
     */
    @Override
    public void onLoaderReset(Loader<CallHistoryLoader.CallHistoryResultHolder> loader) {

    }
}
