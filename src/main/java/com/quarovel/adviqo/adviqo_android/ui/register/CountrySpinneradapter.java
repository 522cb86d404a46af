/*
 * Shows countries in a spinner so the user can pick a telephone calling code. The constructor
 * builds mList once: a placeholder entry for users without a phone number comes first, then one
 * PhoneCountry per given Country in the order given. The spinner's position indexes straight into
 * mList. The closed spinner shows only the code in parentheses, while the drop-down rows show name
 * and code. geDefaultSelctionID picks the starting position by matching the SIM card's country
 * against each entry's ISO code, and falls back to the placeholder.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.Country;

import java.util.ArrayList;

public class CountrySpinneradapter implements SpinnerAdapter {
	private static final String TAG = CountrySpinneradapter.class.getSimpleName();
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Index 0 is the placeholder whenever the list has entries, so every real country sits one
	 * position after its index in the constructor's input.
	 */
	ArrayList<PhoneCountry> mList;

	/**
	 * constructor
	 *
	 * @param context
	 */
	public CountrySpinneradapter(Context context, ArrayList<Country> countries) {
		// If the placeholder's string resource is missing, the exception is caught and logged, and
		// mList stays created but empty.
		try {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
			mList = new ArrayList<PhoneCountry>();
			// add an empty entry in case the user has no telephone number
			mList.add(new PhoneCountry("", AQContext.getResString(R.string.A2_0_register1_no_country_code), ""));
			// countries must not be null; a NullPointerException here is not caught by the
			// NotFoundException handler.
			for (Country s : countries) {
				mList.add(new PhoneCountry(s.getCountryName(), s.getCountryCallCode(), s.getCountryISO()));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			Logg.e(TAG, "Could not instantiate the countries");
		}
	}

	public static void loadAvailableCountries() {
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused.
		View layout = mLayoutInflater.inflate(R.layout.spinner_country_and_code, null, false);
		TextView tvCcountryName = (TextView) layout.findViewById(R.id.spinner_cc_country);
		TextView tvCcountryCode = (TextView) layout.findViewById(R.id.spinner_cc_code);
		tvCcountryName.setText(mList.get(position).getCountryName());
		// A code of 49 is shown as "(49)"; the placeholder shows its resource text inside the
		// parentheses.
		tvCcountryCode.setText("(" + mList.get(position).getCountryCode() + ")");
		return layout;
	}

	/**
	 * The closed spinner shows only the country code.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = mLayoutInflater.inflate(R.layout.spinner_only_code, null, false);
		TextView tvCcountryCode = (TextView) layout.findViewById(R.id.spinner_cc_code);
		tvCcountryCode.setText("(" + mList.get(position).getCountryCode() + ")");
		return layout;
	}

	/**
	 * Observers are not kept, and mList only changes in the constructor, so there is nothing to
	 * report to them.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return mList.size();

	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The SIM country ISO is uppercased and compared exactly, so an entry matches only if its
	 * stored ISO is uppercase; for example SIM "de" becomes "DE" and returns the index of the
	 * entry whose ISO is "DE".
	 */
	public int geDefaultSelctionID() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String loc = tm.getSimCountryIso().toUpperCase();
		int counter = 0;
		for (PhoneCountry phoneCountry : mList) {
			if (phoneCountry.getCountryISO().equals(loc)) {
				return counter;
			}
			counter++;
		}

		// With no match the placeholder at index 0 is selected.
		return 0;
	}

}
