/*
 * Holds one credit transaction: partner id and name, kind, date, credit amount and description,
 * set in the constructor and read through getters.
 */
package com.quarovel.adviqo.adviqo_android.ui.credits;

import java.util.Date;

/**
 * stores the data of one credit transaction
 */
public class CreditHistoryData {

	/**
	 * Transaction kinds matched by the adapter's switch; gift has no case there and is shown with
	 * the default free-credits label.
	 */
	public static final int TRANS_ID_CALL = 1;
	public static final int TRANS_ID_CHAT = 2;
	public static final int TRANS_ID_REGISTER = 3;
	public static final int TRANS_ID_BUY = 4;
	public static final int TRANS_ID_GIFT = 5;
	public static final int TRANS_ID_REMOVE = 6;

	Date mDate;
	int mCredits;
	String mPartnerUserID;
	String mNamePartner;
	int mTransactionID;
	String mDescription;

	public CreditHistoryData(String partnerUserID, String namePartner, int transactionID, Date date, int credits, String description) {
		mCredits = credits;
		mDate = date;
		mPartnerUserID = partnerUserID;
		mNamePartner = namePartner;
		mTransactionID = transactionID;
		mDescription = description;
	}

	public String getNamePartner() {
		return mNamePartner;
	}

	public int getTransactionID() {
		return mTransactionID;
	}

	public Date getDate() {
		return mDate;
	}

	public int getCredits() {
		return mCredits;
	}

	public String getDescription() {
		return mDescription;
	}
}
