/*
 * Shows a pull-to-refresh list of readers loaded page by page through ChooseReaderPagingAdapter,
 * under a header view and between two faded background images. Tapping a reader registers it in
 * the global application registry and opens ReaderDetailsFragment for its id. Each time loading
 * finishes, the refresh spinner stops, and an empty list shows a notice plus an underlined link to
 * ChooseReaderFragment. If the device is offline when the view is created, only a network alert is
 * shown and no list or refresh handling is set up.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;
import com.quarovel.adviqo.adviqo_android.loader.TimeoutListener;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderPagingAdapter;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingAdapter;

public class FavouritesFragment extends BasicFragment implements SwipeRefreshLayout.OnRefreshListener {

	ListView listView;
	ChooseReaderPagingAdapter mAdapter;
	View v;
	int listViewPosition = 0;
	private SwipeRefreshLayout mSwipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept so that onViewCreated can find the fader images in it.
		v = inflater.inflate(R.layout.fragment_choose_reader, container, false);
		return v;
	}

	/**
	 * This is the one-argument hook declared by BasicFragment, not the framework's two-argument
	 * onViewCreated.
	 */
	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		listView = (ListView) getView().findViewById(R.id.choose_reader_list);
		listView.addHeaderView(ViewUtils.getHeaderView(getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count the header row, so with one header a tap on position 1
				// becomes adapter index 0.
				position -= listView.getHeaderViewsCount();
				Reader reader = mAdapter.getItem(position);
				if (reader != null) {
					// The details fragment receives only the object id, so the Reader object is
					// registered under that id first.
					GenericGlobalsApplication.INSTANCE.putInstance(Reader.class, mAdapter.getItem(position).getObjectId(), mAdapter.getItem(position));
					Bundle args = ReaderDetailsFragment.createArguments(reader.getObjectId(), true);
					showFragment(ReaderDetailsFragment.class, args);
				}
			}
		});

		ImageView fader = (ImageView) v.findViewById(R.id.faderImage);
		// The top fader is twice the action bar height; the bottom one below uses the fade_bottom
		// dimension converted to pixels.
		fader.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), ViewUtils.getActionBarSize(getActivity()) * 2, 0, true, 0.5f, 1));
		ImageView faderBottom = (ImageView) v.findViewById(R.id.faderImage_favourite_bottom);
		faderBottom.setBackgroundDrawable(Utils.getTransparentBitmap(BitmapFactory.decodeResource(AQContext.getContext().getResources(), R.drawable.background), Utils.dpToPx((int) AQContext.getDimension(R.dimen.fade_bottom)), 0, false, 0.9f, 1));

		// When offline, mAdapter and mSwipeLayout are never set here, so onRefresh cannot be
		// triggered and reloadContent never meets a null adapter through it.
		if (!Utils.isNetworkOnline()) {
			ViewUtils.showNetworkErrorAlert(getActivity());
		} else {

			mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
			mSwipeLayout.setOnRefreshListener(this);
			mSwipeLayout.setColorScheme(R.color.textcolor_title, android.R.color.holo_red_light, android.R.color.holo_orange_dark, android.R.color.holo_orange_light);

			// An adapter that already exists is reused with its loaded data when the view is
			// recreated; only its listener and the new ListView are rebound.
			if (mAdapter == null) {
				mAdapter = new ChooseReaderPagingAdapter(getActivity(), getLoaderManager(), true, new TimeoutListener() {
					@Override
					public void onTimeOut() {
						// A loader timeout is passed on as COMMAND_GO_BACK to the command handler of
						// the base fragment.
						executeCommand(MainActivity.COMMAND_GO_BACK, null);
					}
				});
			}

			// The listener is replaced on each view creation, so it always looks up views through
			// the current getView().
			mAdapter.setOnLoaderListener(new GenericPagingAdapter.LoaderListener() {
				@Override
				public void onLoading(boolean isLoading) {
					if (!isLoading) {
						// This runs for every completed load, including one started by a swipe, so
						// the spinner always stops.
						mSwipeLayout.setRefreshing(false);
						View fav_text = getView().findViewById(R.id.no_fav_readers);
						TextView no_fav_link = (TextView) getView().findViewById(R.id.no_fav_readers_link);
						// A count below 1 means nothing was loaded; the link then lets the user
						// pick a reader from the full chooser.
						if (mAdapter.getCount() < 1) {
							fav_text.setVisibility(View.VISIBLE);
							no_fav_link.setVisibility(View.VISIBLE);
							no_fav_link.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
							no_fav_link.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									showFragment(ChooseReaderFragment.class, null);
								}
							});

						} else {
							fav_text.setVisibility(View.GONE);
							no_fav_link.setVisibility(View.GONE);
						}
					}
				}
			});
			listView.setAdapter(mAdapter);
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.C7_0_actionbar_title_favorites);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listView != null) {
			// Saves the first visible row each time the fragment pauses.
			listViewPosition = listView.getFirstVisiblePosition();
		}
	}

	private void reloadContent() {
		// A refresh arriving after the fragment has left its activity is skipped.
		if (getActivity() != null) {
			mAdapter.forceReload();
		}
	}

	@Override
	public void onRefresh() {
		reloadContent();
	}
}
