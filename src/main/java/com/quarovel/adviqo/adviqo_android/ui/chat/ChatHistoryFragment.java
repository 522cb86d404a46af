/*
 * Shows the user's chat history as a list filled by a ChatHistoryLoader under loader id 0.
 * Pull-to-refresh and matching local broadcasts both call reloadContent, which runs that same
 * loader again. onViewCreated shows the progress indicator, builds the top and bottom fade images
 * and starts the loader when the network is online. onLoadFinished then either binds a new
 * ChatHistoryAdapter or shows the empty-state text and link, and hides the progress indicator.
 * Tapping an entry opens ChatMessageFragment with arguments for either a reader chat or a random
 * chat request.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.loader.ChatHistoryLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.List;

public class ChatHistoryFragment extends BasicFragment implements
		LoaderManager.LoaderCallbacks<List<ChatMessageHistoryEntry>>, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = CallHistoryFragment.class
			.getSimpleName();

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * Any local broadcast that matches the filter built in registerBroadcastReceiver triggers a
	 * full reload. It only receives between onResume and onPause, where it is registered and
	 * unregistered.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			Log.d(TAG, "onReceive Message");
			reloadContent();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_history, container, false);
		return view;
	}

	@Override
	public void onRefresh() {
		reloadContent();
	}

	/**
	 * getView() must be non-null when this is called; both callers check it before reaching here.
	 */
	private void showLoading(boolean show) {
		if (show) {
			getView().findViewById(R.id.chat_history_progress).setVisibility(
					View.VISIBLE);
			// If loading has not finished within 30 seconds, a timeout toast is shown and the app
			// goes back (command 9999). showLoading(false) stops this handler, so every load path
			// has to reach it.
			startPauseHandler(30000L, new Runnable() {

				@Override
				public void run() {
					ViewUtils.showToast(getActivity(), R.string.toast_timeout);
					executeCommand(MainActivity.COMMAND_GO_BACK, null);
				}
			});
		} else {
			stopPauseHandler();
			getView().findViewById(R.id.chat_history_progress).setVisibility(
					View.GONE);
		}
	}

	@Override
	public String getTitle() {
		return AQContext.getResString(R.string.C5_0_chat_history_header);
	}


	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		if (getView() == null) {
			return;
		}

        // show progress bar
        showLoading(true);

		// Both fade images are cut from the same background drawable. The top one spans twice the
		// action bar size, so an action bar of 56 gives 112, and the bottom one spans the
		// fade_bottom dimension.
		ImageView fader = (ImageView)getView().findViewById(R.id.faderImage_chat_history);
		fader.setBackgroundDrawable(Utils.getTransparentBitmap(
				BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background),
				ViewUtils.getActionBarSize(getActivity()) * 2, 0, true, 0.35f, 1));

		ImageView faderBottom = (ImageView)getView().findViewById(R.id.faderImage_chat_history_bottom);
		faderBottom.setBackgroundDrawable(Utils.getTransparentBitmap(
				BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background),
				(int) AQContext.getDimension(R.dimen.fade_bottom), 0, false, 0.9f, 1));

		// When offline only the network alert is shown and no loader starts, so the list stays
		// empty until a refresh or broadcast calls reloadContent.
		if (!Utils.isNetworkOnline()) {
			ViewUtils.showNetworkErrorAlert(getActivity());
		} else {
			// start loader to retrieve chat messages
			getLoaderManager().initLoader(0, null, this);
		}


		// Pull-to-refresh calls onRefresh, which reloads through the same loader id 0 used above.
		mSwipeLayout = (SwipeRefreshLayout) this.getView()
				.findViewById(R.id.swipe_container);

		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.textcolor_title,
				android.R.color.holo_red_light, android.R.color.holo_orange_dark,
				android.R.color.holo_orange_light
		);
	}

	/**
	 * The LoaderManager calls this for id 0 on the first initLoader and on each restartLoader; the
	 * id and args are not used.
	 */
	@Override
	public Loader<List<ChatMessageHistoryEntry>> onCreateLoader(int id,
			Bundle args) {
		return new ChatHistoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<ChatMessageHistoryEntry>> loader,
			List<ChatMessageHistoryEntry> data) {
		// The spinner from a pull-to-refresh is stopped first, before the early return for a
		// destroyed view.
		mSwipeLayout.setRefreshing(false);
		// if view is destroyed in the meantime, stop here
		if (getView() == null) {
			return;
		}

		final View no_chats_text = getView().findViewById(
				R.id.no_chats_text);
		TextView no_chats_link = (TextView) getView().findViewById(
				R.id.no_chats_link);

		// A null list and an empty list both lead to the empty state. Any non-empty result gets a
		// new adapter built from it, so each reload rebuilds the whole list.
		if (data != null && data.size() > 0) {

			final ListView listView = (ListView) getView().findViewById(
					R.id.chat_history_listview);
			no_chats_text.setVisibility(View.GONE);
			no_chats_link.setVisibility(View.GONE);

			mAdapter = new ChatHistoryAdapter(listView, mSwipeLayout,
					this.getActivity(), data,
					new ChatHistoryAdapter.CallChatListener() {
						@Override
						public void onElementPressed(int resID,
								ChatMessageHistoryEntry entry) {
							switch (resID) {
							case R.id.call_chat_goto:

								Bundle args = null;

								// Entries with a chat abstract open a chat with their reader,
								// passing its user id, name and online status as an int. Entries
								// without one are random chats and open by their chat request id.
								if (!entry.isRandomMessage()) {
									args = ChatMessageFragment.createNewArguments(
											entry.getReader().getUser()
													.getObjectId(), entry
													.getReader().getName(),
											entry.getReader()
													.getOnlineStatusAsInt());
								} else {
									RandomChatRequest rcr = entry
											.getRandomChatRequestIfExist();

									args = ChatMessageFragment
											.createNewRandomChatArguments(rcr
													.getObjectId());
								}

								showFragment(ChatMessageFragment.class, args);
								break;
							// Only the goto control is handled; any other view id is logged and
							// ignored.
							default:
								Logg.w(TAG,
										"onElementPressed() ResID unknown: "
												+ resID);
								break;
							}

						}
					});

			listView.setAdapter(mAdapter);
		} else {
			no_chats_text.setVisibility(View.VISIBLE);
			no_chats_link.setVisibility(View.VISIBLE);

			// show message "you have not chated..."
			// make link underlined
			no_chats_link.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			// add click listener to list link to open random chat
			no_chats_link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// open the random chooser
					showFragment(RandomChooserFrag.class, null);
				}
			});
		}

        // hide ProgressBar
        showLoading(false);
	};

	@Override
	public void onLoaderReset(Loader<List<ChatMessageHistoryEntry>> loader) {
	}


	@Override
	public void onResume() {
		super.onResume();
		registerBroadcastReceiver();
	}

	/**
	 * Unregistering before super.onPause means no broadcast-driven reload runs while paused;
	 * onResume registers the receiver again.
	 */
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				updateReceiver);
		super.onPause();
	}

	/**
	 * Calling initLoader on an existing id would return its cached result, so an existing loader
	 * is restarted to fetch fresh data. Once the fragment has no activity, nothing happens.
	 */
	private void reloadContent() {
		if (getActivity() != null) {
			// if loader already exists, restart it
			final Loader loader = getLoaderManager().getLoader(0);
			if (loader == null) {
				getLoaderManager().initLoader(0, null, this);
			} else {
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}

	/**
	 * Replaced on each non-empty load in onLoadFinished; it stays null until the first one.
	 */
	ChatHistoryAdapter mAdapter = null;

	/**
	 * Only intents with action ACTION_GET_CONTENT whose data URI has the adviqo scheme and a path
	 * starting with chat/sender/ match. Because a scheme is set, intents without data never match.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addDataScheme("adviqo");
		filter.addDataPath("chat/sender/",
				android.os.PatternMatcher.PATTERN_PREFIX);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateReceiver, filter);
	}

}
