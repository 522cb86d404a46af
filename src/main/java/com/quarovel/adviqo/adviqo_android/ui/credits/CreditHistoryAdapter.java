/*
 * Binds a list of credit transactions to rows of a ListView, one inflated row per entry. getView
 * reads an entry through getItem and fills the date, credit amount, category, partner text and
 * icon. The transaction kind, checked in a switch, decides the category label, icon and partner
 * wording. A null list is treated as empty.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.util.Date;
import java.util.List;

public class CreditHistoryAdapter extends BaseAdapter {

	private static final String TAG = CreditHistoryAdapter.class.getSimpleName();

	private CreditHistoryListener mListener;
	Context mContext;
	LayoutInflater inflater;

	private List<CreditHistoryData> mCreditHistory = null;

	/**
	 * Press callback supplied by the owner; the adapter stores it in mListener.
	 */
	public interface CreditHistoryListener {
		void onElementPressed(Reader reader);
	}

	public CreditHistoryAdapter(final ListView list,  Context context, List<CreditHistoryData> entries, CreditHistoryListener listener) {

		mContext = context;
		inflater = LayoutInflater.from(mContext);

		mListener = listener;

		mCreditHistory = entries;

		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Unregisters itself on the first global layout, so it fires only once.
				list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be created before any data exists.
		return mCreditHistory != null ? mCreditHistory.size() : 0;
	}

	@Override
	public CreditHistoryData getItem(int position) {
		// For a null list or a position out of range, returns null, which getView renders as a
		// blank row.
		return mCreditHistory != null && position >= 0 && position < mCreditHistory.size() ? mCreditHistory.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Fonts are set only on freshly inflated rows; recycled rows already got them when they
		// were first inflated.
		if(row == null) {
			row = inflater.inflate(R.layout.credit_history_entry, parent, false);
			ViewUtils.setFonts(row);
		}

		TextView date = (TextView)row.findViewById(R.id.credit_history_elem_date);
		TextView credits =  (TextView)row.findViewById(R.id.credit_history_elem_credits_tv);
		TextView category =  (TextView)row.findViewById(R.id.credit_history_elem_category);
		TextView fromTo =  (TextView)row.findViewById(R.id.credit_history_elem_from_to_tv);
		ImageView left_image = (ImageView)row.findViewById(R.id.credit_history_elem_left_image);
		// Cleared first because recycled rows keep the previous entry's text; for a null item they
		// stay blank.
		fromTo.setText("");
		category.setText("");

		CreditHistoryData item = this.getItem(position);

		if (item != null) {
			String partnerName = "";
			Date transTime = item.getDate();
			if (transTime == null) {
				// Entries without a date show "-".
				date.setText("-");
			} else {
				date.setText(DateUtil.getCreditHistoryDateStyle(transTime));
			}

			int creditsValue = item.getCredits();
			// The raw integer is shown with no sign or formatting added.
			credits.setText(String.valueOf(creditsValue));
			partnerName = item.getNamePartner();
			switch(item.getTransactionID()) {
				case CreditHistoryData.TRANS_ID_CALL:
					category.setText(R.string.C11_0_credit_history_category_calls);
					left_image.setImageResource(R.drawable.btn_call2);
					// Names shorter than two characters count as missing: "Bo" shows the given-to
					// text plus the name, while "B" or "" shows the random-call text.
					if(partnerName != null && partnerName.length() > 1) {
						fromTo.setText(AQContext.getResString(R.string.C11_0_credit_history_given_to) + " " + partnerName);
					} else {
						fromTo.setText(R.string.C11_0_credit_history_random_call);
					}
					break;
				case CreditHistoryData.TRANS_ID_CHAT:
					category.setText(R.string.C11_0_credit_history_category_message);
					left_image.setImageResource(R.drawable.btn_chat2);
					if(partnerName != null && partnerName.length() > 1) {
						fromTo.setText(AQContext.getResString(R.string.C11_0_credit_history_given_to) + " " + partnerName);
					} else {
						fromTo.setText(R.string.C11_0_credit_history_random_chat);
					}
					break;
				// Register and buy entries show the entry's own description as the category.
				case CreditHistoryData.TRANS_ID_REGISTER:
					category.setText(item.getDescription());
					fromTo.setText(AQContext.getResStringWC(R.string.C11_0_credit_history_management_partner_wc, R.string.app_name));
					left_image.setImageResource(R.drawable.ic_star);
					break;
				case CreditHistoryData.TRANS_ID_BUY:
					category.setText(item.getDescription());
					fromTo.setText(AQContext.getResStringWC(R.string.C11_0_credit_history_management_partner_wc, R.string.app_name));
					left_image.setImageResource(R.drawable.ic_star);
					break;
				case CreditHistoryData.TRANS_ID_REMOVE:
					category.setText(R.string.C11_0_credit_history_category_removed_credits);
					left_image.setImageResource(R.drawable.ic_star);
					fromTo.setText(AQContext.getResStringWC(R.string.C11_0_credit_history_management_partner_wc, R.string.app_name));
					break;
				// Covers the gift kind (5) and any id that has no case of its own.
				default:
					category.setText(R.string.C11_0_credit_history_category_free_credits);
					left_image.setImageResource(R.drawable.ic_star);
					fromTo.setText(AQContext.getResStringWC(R.string.C11_0_credit_history_management_partner_wc, R.string.app_name));
					break;
			}
		}
		return row;
	}
}
