/*
 * Asks the user to rate a reader and mark them as a favourite. setReaderToRate stores the reader's
 * object id, which has to be set before onStart. onStart hides the inputs, and
 * fillDataInBackground loads the reader with its earlier rating and favourite state on a new
 * thread. A Handler then passes the reader back to a callback that shows those values. OK saves
 * the new values through saveFeedback and cancel only dismisses; both buttons write an empty
 * string to the reader-to-rate preference and send tracking events.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.Rating;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.push.PushManager;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicDialog;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class RatingDialog extends BasicDialog {
	/**
	 * Set only in the onStart callback; saveFeedback does nothing while it is null.
	 */
	Reader reader;
	private static final String TAG = RatingDialog.class.getSimpleName();
	public static final String EXTRAS_KEY_READER_USER_ID = "extra_reader";
	/**
	 * Object id of the reader, read by the loader thread in fillDataInBackground.
	 */
	private String mReaderoRate = null;
	/**
	 * The previous favourite state and rating are written by the loader thread and read in the
	 * Handler callback once the message arrives. saveFeedback also compares against them to decide
	 * which tracking events to send.
	 */
	private boolean mPrevFavState = false;
	private int mPrevRateing = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_fragment_rating, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView tv_ok = (TextView) getView().findViewById(R.id.dialog_rating_rate);
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Prefs.setReaderToRate("");
				Track.sendEvent("open_dialog_answer", TAG + ": ok");
				Track.sendEvent("action", "rate reader");
				saveFeedback();
				dismiss();
			}
		});
		TextView tv_cancel = (TextView) getView().findViewById(R.id.dialog_rating_no_rate);
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Track.sendEvent("open_dialog_answer", TAG + ": cancel");
				Prefs.setReaderToRate("");
				dismiss();

			}
		});
		NotificationManager mgr = (NotificationManager) getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		// Removes the rate-reader notification once the dialog is shown.
		mgr.cancel(PushManager.NOTIFICATION_ID_RATE_READER);
		ViewUtils.setFonts(view);
	}

	/**
	 * Writes the dialog's current rating and favourite choice to the reader's existing Rating and
	 * Favorite objects. If either is missing, a new one is created for the current user and this
	 * reader. Both are then saved with saveEventually.
	 */
	private void saveFeedback() {

		if (reader != null) {
			RatingBar rateReaderBar = (RatingBar) getView().findViewById(R.id.rate_reader_ratingBar);
			// Sets the maximum to 5 before the progress is read below.
			rateReaderBar.setMax(5);
			CheckBox favReader = (CheckBox) getView().findViewById(R.id.rate_reader_fav);
			Rating rating = reader.getMyRating(false);
			if (rating == null) {
				rating = new Rating();
				rating.setMeAsUser();
				rating.setReader(reader);
			}
			Favorite fav = reader.getMyFeedback(false);
			if (fav == null) {
				fav = new Favorite();
				fav.setMeAsUser();
				fav.setReader(reader);
			}
			int newRating = rateReaderBar.getProgress();

			boolean newFavState = favReader.isChecked();
			// Extra events are sent only for what changed since loading: for example, loaded 3
			// stars, saved 4, favourite unchanged sends only the rating events.
			if (newRating != mPrevRateing) {
				Track.sendEvent("feedback", "Rating changed");
				Track.sendEvent("action", "rate reader");
			}
			if (newFavState != mPrevFavState) {
				Track.sendEvent("action", "set favourite reader");
				Track.sendEvent("feedback", "Favourite state changed");
			}

			rating.setRating(newRating);
			fav.setFavorite(newFavState);

			rating.saveEventually();
			fav.saveEventually();

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Handler is created on the thread that runs onStart, so this callback runs there and
		// can touch the views.
		fillDataInBackground(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					// Set only now, so OK does not save before the previous values are shown.
					reader = (Reader) msg.obj;
					ProgressBar progress = (ProgressBar) getView().findViewById(R.id.rate_reader_progress);
					final RatingBar rateReaderBar = (RatingBar) getView().findViewById(R.id.rate_reader_ratingBar);
					CheckBox favReader = (CheckBox) getView().findViewById(R.id.rate_reader_fav);
					TextView rateText = (TextView) getView().findViewById(R.id.dialog_rate_text);
					// Only loaded values are shown; otherwise the user's choice stays (e.g. on a restart).
					if (mPrevRateing > 0) {
						rateReaderBar.setMax(5);
						rateReaderBar.setRating(mPrevRateing);
					}
					if (mPrevFavState)
						favReader.setChecked(true);
					// Uses the reader loaded by the background thread. If the reader is null, the
					// exception is caught and only logged.
					rateText.setText(String.format(AQContext.getResString(R.string.D6_0_rating_text2_wc), reader.getName()));
					// Keeps the bar at one star or more: any rating below 1 is pushed back to
					// progress 1.
					rateReaderBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							if (rating < 1)
								rateReaderBar.setProgress(1);
						}
					});
					progress.setVisibility(View.GONE);
					rateReaderBar.setVisibility(View.VISIBLE);
					favReader.setVisibility(View.VISIBLE);
				}
				catch (Exception e) {
					e.printStackTrace();
					Logg.w(TAG, "fillDataInBackground_HANDLER error: " + e.getMessage());
				}
				// Returning false passes the message on to the Handler's own handleMessage, which
				// does nothing more with it.
				return false;
			}
		});
	}


	/**
	 * Must be called before the dialog starts, because the loader thread reads this id once
	 * onStart runs.
	 */
	public void setReaderToRate(String readerObjetID) {
		mReaderoRate = readerObjetID;
	}

	/**
	 * Hides the inputs behind a progress bar, loads the reader and its previous values on a new
	 * thread, then sends message 0 with the reader to finishedCallback.
	 */
	private void fillDataInBackground(final Handler.Callback finishedCallback) {
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.rate_reader_progress);
		progress.setVisibility(View.VISIBLE);
		final RatingBar rateReaderBar = (RatingBar) getView().findViewById(R.id.rate_reader_ratingBar);
		final CheckBox favReader = (CheckBox) getView().findViewById(R.id.rate_reader_fav);

		rateReaderBar.setVisibility(View.INVISIBLE);
		favReader.setVisibility(View.INVISIBLE);

		// Created here, on the caller's thread, so the callback runs on that thread's looper
		// rather than on the loader thread.
		final Handler hand = new Handler(finishedCallback);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// getAsReader turns a User that has only its object id set into a Reader; a null
				// result means no reader was found.
				User user = new User();
				user.setObjectId(mReaderoRate);
				Reader loaded = user.getAsReader();
				if (loaded != null) {
					Rating rating = loaded.getMyRating(true);
					if (rating != null) {
						mPrevRateing = rating.getRating();
					}
					Favorite fav = loaded.getMyFeedback(true);
					if (fav != null) {
						mPrevFavState = fav.isFavorite();
					}
				} else {
					// no reader for this id: don't show the dialog
					Logg.d(TAG, "Reader for objectID: " + mReaderoRate + " could not be found");
					Prefs.setReaderToRate("");
					dismiss();
				}
				// Message 0 carries the loaded reader, null included, and is sent on both paths.
				hand.obtainMessage(0, loaded).sendToTarget();
			}
		}).start();

	}
}
