/*
 * Loads readers page by page for a paging list, either the readers who are online or offer chat,
 * or only the current user's favourites. Each load arms a TimeoutHandler in onStartLoading, which
 * can cancel the load after 30 seconds, and disarms it as soon as loadPage has its result. The
 * general reader list keeps static state that every instance shares: a cache of the first page,
 * its reload time and a one-shot flag that bypasses the cache. Favourites and ratings of the
 * current user are matched to readers by object id before a page is returned.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.Context;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.Favorite;
import com.quarovel.adviqo.adviqo_android.model.Rating;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ReaderPagingLoader extends GenericPagingLoader<Reader> {

	private static final String TAG = ReaderPagingLoader.class.getSimpleName();

	/**
	 * Page size, applied in the constructor and also used by forceLoadReadersNow for the first
	 * page.
	 */
	private static final int PAGING_READERS_FOR_ONE_LOAD = 10;

	/**
	 * Static and shared by all loaders; it holds only the result of a load with skip 0, so it
	 * always represents the first page.
	 */
	private static List<Reader> mCachedReaders = null;

	/**
	 * Reset to true after every general load, so setloadReadersFromParseForNextLoad bypasses the
	 * cache for exactly one load.
	 */
	public static boolean mUseCachedReaders = true;

	/**
	 * Set only when a server query finishes without an exception; while it is 0 the cache is never
	 * considered fresh.
	 */
	private static long mLastReaderReloadTime = 0;

	private static final long TIME_AFTER_READER_MUST_RELOADED_ms = 10 * 1000;

	// parse localDatastore Tags
	private static final String TAG_READERS = "all_readers";
	private static final String TAG_FAVORITES = "all_favourite_readers";

	TimeoutHandler mTimeoutHandler;

	TimeoutListener mTimeoutListener = null;

	boolean mLoadFavsOnly;

	public ReaderPagingLoader(Context context, boolean loadFavsOnly, TimeoutListener listener) {
		super(context);
		mLoadFavsOnly = loadFavsOnly;
		setItemsPerPage(PAGING_READERS_FOR_ONE_LOAD);
		mTimeoutListener = listener;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		// The previous handler's pending runnable must be removed first, otherwise it could still
		// fire and cancel this new load.
		if (mTimeoutHandler != null) { // loading has to be stopped for one more time, for sure
			mTimeoutHandler.stopTimeout();
		}
		// Creating the handler posts the 30-second timeout immediately, so the countdown starts
		// before forceLoad.
		mTimeoutHandler = new TimeoutHandler(getContext(), this, mTimeoutListener);

		forceLoad();
	}

	@Override
	protected List<Reader> loadPage(int currentPage) throws Exception {
		List<Reader> res = loadReaders();
		// The timeout covers only the server query, not whatever the base class does with the
		// returned list afterwards.
		if (mTimeoutHandler != null) { // time should not take the transformation step
			mTimeoutHandler.stopTimeout();
		}
		return res;
	}

	private List<Reader> loadReaders() {
		List<Reader> readers = null;
		
		if (mLoadFavsOnly) {
			readers = loadFavs(false);
		} else {

			try {
				long curTime = System.currentTimeMillis();

				// Example: last reload at 0 ms and now 8000 ms gives 8000 > 10000 false, so the
				// cache may be used; at 12000 ms it is stale.
				boolean mustReloaded = (curTime - mLastReaderReloadTime) > TIME_AFTER_READER_MUST_RELOADED_ms;

				// The cache is used only for page 0, within 10 seconds of the last reload, when
				// the flag allows it and the cache holds at least one reader; every other case
				// queries the server with skip = page × page size, e.g. page 2 skips 20.
				if (mustReloaded || getCurrentPage() > 0 || !mUseCachedReaders || mCachedReaders == null
						|| mCachedReaders.size() < 1) {
					readers = loadReaders(getItemsPerPage(), getCurrentPage() * getItemsPerPage());
				} else {
					readers = mCachedReaders;
				}
				// Re-arm the cache for later loads once this load is done, whether it came from
				// the cache or the server.
				mUseCachedReaders = true;
			} catch (Exception e) {
				e.printStackTrace();
				Logg.w(TAG, "LoadReaders() error: ex: " + e.getMessage());
				readers = null;
			}
		}
		return readers;
	}

	/**
	 * Runs the first-page query synchronously on the calling thread, refreshing the shared cache
	 * and reload time without a loader.
	 */
	public static void forceLoadReadersNow() {
		loadReaders(PAGING_READERS_FOR_ONE_LOAD, 0);
	}

	/**
	 * Returns null when any step throws; in that case neither the cache nor the reload time is
	 * updated.
	 */
	private static List<Reader> loadReaders(int limit, int skip) {

		DebugUtils.startTimeMeasure(65);

		List<Reader> readers = null;
		try {

			ParseQuery<Reader> onlineQuery = new ParseQuery<Reader>(Reader.class);
			// A reader matches when online, or when offering chat and not invisible; the two
			// conditions are combined with an OR query.
			onlineQuery.whereEqualTo("online_state", User.ONLINE_STATE_ONLINE);

			ParseQuery<Reader> chatQuery = new ParseQuery<Reader>(Reader.class);
			chatQuery.whereEqualTo("chatSupport", true);
			chatQuery.whereNotEqualTo("online_state", User.ONLINE_STATE_INVISIBLE);
			List<ParseQuery<Reader>> queries = Arrays.asList(onlineQuery, chatQuery);

			ParseQuery<Reader> query = ParseQuery.or(queries);

			// Sort by online state descending, then ranking ascending, then most recently updated
			// first.
			query.orderByDescending("online_state");
			query.addAscendingOrder("ranking");
			query.addDescendingOrder("updatedAt");
			query.include("methods");
			query.include("topics");
			query.setSkip(skip);
			query.setLimit(limit);
			
			readers = query.find();

			// ---- add favs and rating
			User currentUser = User.getCurrentUser();
			// Without a user the readers are returned without feedback or rating; this user's
			// favourite and rating queries are not paged, so they are fetched again for every
			// page.
			if (currentUser != null) {

				ParseQuery<Favorite> favoritesQuery = new ParseQuery<Favorite>(Favorite.class);
				favoritesQuery.whereEqualTo("user", currentUser);
				List<Favorite> feedbacks = favoritesQuery.find();

				ParseQuery<Rating> ratingsQuery = new ParseQuery<Rating>(Rating.class);
				ratingsQuery.whereEqualTo("user", currentUser);
				
				List<Rating> ratings = ratingsQuery.find();

				// put stored favs and rating to readers
				putFeedbackToReaders(readers, feedbacks);
				putRatingsToReaders(readers, ratings);
			} else {
				Logg.w(TAG, "Current user==null");
			}

			// Both getters are called for each reader and their results are discarded; each pair
			// is timed under measure id 22.
			for (Reader r : readers) {
				DebugUtils.startTimeMeasure(22);
				r.getAllMethodsAsString();
				r.getAllTopicsAsString();
				DebugUtils.endTimeMeasure(22, "request methods and topics");
			}

			// save new state and assign for return
			if (skip < 1) {
				mCachedReaders = readers;
			}

			mLastReaderReloadTime = System.currentTimeMillis();

			DebugUtils.endTimeMeasure(65, "ReaderPagingLoader: loadReaders");
		} catch (Exception e) {
			e.printStackTrace();
			Logg.w(TAG, "LoadReaders() error: ex: " + e.getMessage());
			readers = null;
		}

		return readers;
	}
	
	/**
	 * Loads the current user's favourite readers.
	 * 
	 * @param fromLocalDatastore query the local datastore instead of the server
	 * @return the favourite readers, or null if there is no user or loading failed
	 */
	private List<Reader> loadFavs(boolean fromLocalDatastore) {
		List<Reader> favorites = null;
		
		try{
			User currentUser = User.getCurrentUser();
			if (currentUser==null){
				return favorites;
			}
			
			ParseQuery<Favorite> query = new ParseQuery<Favorite>(Favorite.class);
			// Paging applies to the favourite records; the ratings query below is not paged and is
			// only matched against the readers on this page.
			query.setSkip(getCurrentPage() * getItemsPerPage());
			query.setLimit(getItemsPerPage());
			query.whereEqualTo("user", currentUser);
			// Only records whose favourite flag is true count, so other feedback records of the
			// user are excluded.
			query.whereEqualTo("favorite", true);
			query.include("reader");
			
			if (fromLocalDatastore){
				query.fromLocalDatastore();
			}
			
			List<Favorite> feedbacks = query.find();
			
			//load ratings
			ParseQuery<Rating> ratingsQuery = new ParseQuery<Rating>(Rating.class);
			ratingsQuery.whereEqualTo("user", currentUser);
			ratingsQuery.whereExists("rating");
			ratingsQuery.include("reader");
			ratingsQuery.include("reader.methods");
			ratingsQuery.include("reader.topics");
			
			if (fromLocalDatastore){
				ratingsQuery.fromLocalDatastore();
			}
			
			List<Rating> ratings = ratingsQuery.find();
			
			// Pinning runs in the background under the favourites tag and does not delay or affect
			// the returned list.
			if (AQContext.useLocalDatabase()){
				ParseObject.pinAllInBackground(TAG_FAVORITES, feedbacks);
				ParseObject.pinAllInBackground(TAG_FAVORITES, ratings);
			}
			
			// The list order follows the order of the favourite records returned by the query.
			favorites = new ArrayList<Reader>();
			for (Favorite feedback : feedbacks){
				favorites.add(feedback.getReader());
			}
			// Favourite readers receive their feedback and, where the user rated them, their rating.
			putFeedbackToReaders(favorites, feedbacks);
			putRatingsToReaders(favorites, ratings);
			
			if (AQContext.useLocalDatabase()){
				ParseObject.pinAllInBackground(TAG_FAVORITES, favorites);
			}
			
			for (Reader r : favorites) {
				DebugUtils.startTimeMeasure(22);
				r.getAllMethodsAsString();
				r.getAllTopicsAsString();
				DebugUtils.endTimeMeasure(22, "request methods and topics");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
		return favorites;
	}
	
	/**
	 * Readers are indexed by object id; if a list holds the same id twice, only the later instance
	 * receives feedback.
	 */
	private static void putFeedbackToReaders(List<Reader> readers, List<Favorite> favorites){
		HashMap<String, Reader> readersMap = new HashMap<String, Reader>();
		
		for (Reader reader: readers){
			readersMap.put(reader.getObjectId(), reader);
		}
		
		// Favourites whose reader is not in the list are skipped, and a failure in setMyFeedback
		// is logged without stopping the loop.
		for (Favorite feedback: favorites){
			Reader reader = readersMap.get(feedback.getReader().getObjectId());
			if (reader==null){
				continue;
			}
			try{
				reader.setMyFeedback(feedback);
			}catch(Exception ex){
				Logg.w(TAG, "putFeedbackToReaders failed: ex: "+ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Matches ratings to readers by object id like putFeedbackToReaders; unmatched ratings are
	 * ignored and a failing setMyRating is logged and skipped.
	 */
	private static void putRatingsToReaders(List<Reader> readers, List<Rating> ratings) {
		HashMap<String, Reader> readersMap = new HashMap<String, Reader>();

		for (Reader reader : readers) {
			readersMap.put(reader.getObjectId(), reader);
		}

		for (Rating rating : ratings) {
			Reader reader = readersMap.get(rating.getReader().getObjectId());
			if (reader == null) {
				continue;
			}
			try {
				reader.setMyRating(rating);
			} catch (Exception ex) {
				Logg.w(TAG, "putRatingToReaders failed: ex: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Affects only the next general load; loadReaders sets the flag back to true afterwards.
	 */
	public static void setloadReadersFromParseForNextLoad() {
		mUseCachedReaders = false;
	}

}
