/*
 * Shows the user's credit transactions in a list, together with the cached credit total.
 * onViewCreated shows a progress view, starts a background refresh of the cached balance, and
 * either shows a network alert when offline or starts a loader. The LoaderManager then calls
 * onCreateLoader and, with the loaded list, onLoadFinished, which fills the list through the
 * adapter and writes the total. showLoading swaps the progress view and the content, and does
 * nothing when no view exists.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.loader.CreditHistoryLoader;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.List;

/**
 * This screen displays all credits a user with the corresponding date, partner (only for chat messages and call) and the purpose
 */
public class CreditHistoryFragment extends BasicFragment implements LoaderManager.LoaderCallbacks<List<CreditHistoryData>> {

	private static final String TAG = CreditHistoryFragment.class.getSimpleName();

	CreditHistoryAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getTitle() {
		return AQContext.getResString(R.string.C11_0_credit_history_header);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.credit_history_fragment, container, false);

		return v;
	}

	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		
		//If view not available, return 
		View v = getView();
		// Nothing is set up when the fragment has no view.
		if (v == null) return;

		showLoading(true);
		// The cached balance is refreshed in the background while the history loads.
		AQContext.getProfile().refreshLocalCreditsInBackground(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				getView();
				return false;
			}
		});

		// Show network error alert, when the network is needed but off.
		// Otherwise start the Loader.
		if (!Utils.isNetworkOnline()) {
			ViewUtils.showNetworkErrorAlert(getActivity());
			showLoading(false);
		} else {
			// Uses loader id 0; initLoader reuses an existing loader with this id and delivers its
			// last result instead of creating a new one.
			getLoaderManager().initLoader(0, null, this);
		}	
	}

	@Override
	public Loader<List<CreditHistoryData>> onCreateLoader(int id, Bundle args) {
		//Start loader
		return new CreditHistoryLoader(getActivity());

	}

	@Override
	public void onLoaderReset(Loader<List<CreditHistoryData>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<List<CreditHistoryData>> loader, List<CreditHistoryData> data) {
		// Loading is hidden before the view check; showLoading itself returns when there is no
		// view.
		showLoading(false);
		View v = getView();
		if (v == null) return;

		ListView listView = (ListView)v.findViewById(R.id.credit_history_listView);

		// A new adapter is built for each delivered result and replaces the list's previous one.
		adapter = new CreditHistoryAdapter(listView, getActivity(), data, new CreditHistoryAdapter.CreditHistoryListener() {
			@Override
			public void onElementPressed(Reader reader) {
				Log.d(TAG, "onItemPressed: " + reader);
			}
		});
		listView.setAdapter(adapter);

		TextView totalCredits = (TextView)v.findViewById(R.id.credit_history_total_credits);
		// The total is the profile's cached value at the moment the list arrives, not a sum of the
		// shown entries.
		totalCredits.setText(String.valueOf(AQContext.getProfile().getCredits_cached()));
	}

	/** shows/hides a loading indicator in the center of the view
	 * */
	private void showLoading(final boolean show) {
		View v = getView();
		if (v == null) return;
		View prog = v.findViewById(R.id.progress);
		View compl = v.findViewById(R.id.credit_history_complete);
		if (show) {
			prog.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the content's layout space reserved while loading, unlike the GONE
			// used for the progress view.
			compl.setVisibility(View.INVISIBLE);
		} else {
			prog.setVisibility(View.GONE);
			compl.setVisibility(View.VISIBLE);
		}
	}
}
