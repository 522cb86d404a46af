/*
 * Supplies list rows for readers, one favourite_entry row per Reader, on top of
 * GenericPagingAdapter, which gets its data through the ReaderPagingLoader built in getLoader.
 * Each getView call fills a row, recycled or freshly inflated, with the reader's topics, methods,
 * favourite heart, rating, picture and name. It also attaches a click handler that toggles the
 * reader's favourite flag and saves it. The loadFavouritesOnly flag and timeout listener from the
 * constructor are passed unchanged to every loader.
 */
package com.quarovel.adviqo.adviqo_android.ui.chooser;

import android.app.LoaderManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.loader.ReaderPagingLoader;
import com.quarovel.adviqo.adviqo_android.loader.TimeoutListener;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingAdapter;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingLoader;

public class ChooseReaderPagingAdapter extends GenericPagingAdapter<Reader> {
    private static final String TAG = ChooseReaderPagingAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Forwarded to each ReaderPagingLoader; the adapter itself never reads it.
     */
    boolean mLoadFavsOnly;
    LayoutInflater inflater;
    TimeoutListener mTimeoutListener = null;

    public ChooseReaderPagingAdapter(Context context, LoaderManager loaderManager, boolean loadFavouritesOnly,
                                     TimeoutListener timeoutListener) {
        super(context, loaderManager);
        mContext = context;
        mLoadFavsOnly = loadFavouritesOnly;
        inflater = LayoutInflater.from(mContext);
        mTimeoutListener = timeoutListener;
    }

    @Override
    public GenericPagingLoader<Reader> getLoader() {
        // A fresh loader is built on every call, each with the same context, favourites flag and
        // timeout listener.
        return new ReaderPagingLoader(mContext, mLoadFavsOnly, mTimeoutListener);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView) {
        // Timing ids 67 to 70 each pair a start with the endTimeMeasure of the same id further
        // down; 67 spans the whole method.
        DebugUtils.startTimeMeasure(67);

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.favourite_entry, null, false);
            // Fonts are applied only when a row is inflated; recycled rows already have them.
            ViewUtils.setFonts(convertView);
        }
        final Reader reader = getItem(position);

        DebugUtils.startTimeMeasure(68);
        final Favorite feedback = reader.getMyFeedback(false);
        DebugUtils.endTimeMeasure(68, "ChooseReaderPagingAdapter getView()- getFeedback");
        final ImageView advFav = (ImageView) convertView.findViewById(R.id.favourite_entry_advisior_heard);
        TextView tv_topics = (TextView) convertView.findViewById(R.id.favourite_entry_topics);
        TextView tv_methods = (TextView) convertView.findViewById(R.id.favourite_element_methods);
        DebugUtils.startTimeMeasure(70);
        String methods;
        String topics = "No topics set";
        // Any exception from either call sets methods to its fallback and leaves topics at "No
        // topics set", since topics is only assigned when both calls succeed.
        try {
            methods = reader.getAllMethodsAsString();
            topics = reader.getAllTopicsAsString();
        } catch (Exception e) {
            methods = "No methods set";
        }
        tv_topics.setText(topics);
        tv_methods.setText(methods);
        DebugUtils.endTimeMeasure(70, "ChooseReaderPagingAdapter getView()- topic/methods");
        // A reader with no feedback object shows the inactive heart, the same as one whose
        // feedback is not a favourite.
        if (feedback != null) {

            if (feedback.isFavorite()) {
                advFav.setImageResource(R.drawable.ic_heart_active);
            } else {
                advFav.setImageResource(R.drawable.ic_heart_inactive);
            }
        } else {
            advFav.setImageResource(R.drawable.ic_heart_inactive);
        }

        // The listener is set anew on every getView so a recycled row toggles the reader it now
        // shows, not the one it showed before.
        advFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback is read again at click time, so a Favorite created by an earlier
                // click on this row is reused rather than created twice.
                Favorite feedback = reader.getMyFeedback(false);
                if (feedback == null) {
                    // A new Favorite is linked both ways, the reader to it and it to the reader,
                    // and assigned to the current user before it is toggled.
                    feedback = new Favorite();
                    reader.setMyFeedback(feedback);
                    feedback.setReader(reader);
                    feedback.setMeAsUser();
                }
                feedback.setFavorite(!feedback.isFavorite());
                // The icon below is updated straight from the local state after saveEventually,
                // without waiting for any result of the save.
                feedback.saveEventually();

                Track.sendEvent("feedback", "Favourite changed from reader list");
                Track.sendEvent("action", "set favourite reader");
                if (feedback.isFavorite()) {
                    advFav.setImageResource(R.drawable.ic_heart_active);
                } else {
                    advFav.setImageResource(R.drawable.ic_heart_inactive);
                }
            }
        });
        DebugUtils.startTimeMeasure(69);

        // get rating bar
        final View no_rating = convertView.findViewById(R.id.no_rating);
        RatingBar rb = (RatingBar) convertView.findViewById(R.id.favourites_elem_rating);
        // The bar shows the average on a 0–5 scale; readers with no average rating get the
        // no_rating view instead.
        if (reader.hasAverageRating()) {
            rb.setMax(5);
            rb.setRating(reader.getAverageRating());
            rb.setVisibility(View.VISIBLE);
            no_rating.setVisibility(View.GONE);

        } else {
            rb.setMax(5);
            // The rating is reset to 0 even though the bar is hidden, so a recycled row carries no
            // stars from the reader it showed before.
            rb.setRating(0);
            rb.setVisibility(View.GONE);
            no_rating.setVisibility(View.VISIBLE);
        }

        DebugUtils.endTimeMeasure(69, "ChooseReaderPagingAdapter getView() - rating");

        ImageView advImage = (ImageView) convertView.findViewById(R.id.favourite_entry_advisior_image);
        // Picture loading is left to the Reader; the row only supplies the target ImageView.
        reader.showProfilePictureIn(advImage);
        TextView tvName = (TextView) convertView.findViewById(R.id.favourite_entry_advisor_name);
        tvName.setText(reader.getName());
        DebugUtils.endTimeMeasure(67, "ChooseReaderPagingAdapter getView()");

        return convertView;
    }

}
