/*
 * Keeps timeline entries in static memory and loads them from the Parse backend on a single
 * background thread, so the data outlive the activity that shows them. refreshTimelineData hands
 * any cached list to the listener at once and, unless a refresh is already running, reloads the
 * first page; loadNextPage appends older entries below the cache. Both methods share
 * mLastEntryPosition as a position cursor and post their results to the main looper. The executor
 * has one thread, so a refresh and a page load queued together run one after the other.
 */
package com.quarovel.adviqo.adviqo_android.ui.timeline;

import android.os.Handler;
import android.os.Looper;

import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.model.MarketingText;
import com.quarovel.adviqo.adviqo_android.model.Timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Klasse hält Timeline Einträge im Memory und sorgt für die Aktualisierrung der Timeline.<br/>
 * Sollte die Activity kurzzeitig Verschwunden sein sind die Daten weiter verfügbar
 */
public class TimelineData {

   /**
    * Page size for the first refresh and for each further page.
    */
   private static final int PAGING_NUMBER_OF_ELEMENTS = 10;

   public interface TimelineDataProvider {
      void onNewDataAvailable(ArrayList<TimelineEntry> entrys);

      void onNoNewDataAvailable();

      void onCachedDataAvailable(ArrayList<TimelineEntry> entrys);
   }

   public interface TimelinePagingProvider {
      void onMoreData(ArrayList<TimelineEntry> entrys);
   }
   /**
    * The Provider
    */
   private static TimelineDataProvider mListener;
   /**
    * gefüttert vom Update Prozess
    */
   private static ArrayList<TimelineEntry> mTimelineEntrys = null;
   /**
    * States und Sync
    */
   private static boolean mRefreshRunning = false;
   private static Date mLastUpdate = null;
   /**
    * Position of the last loaded timeline row. The next query asks for rows with a smaller
    * position, and -1 means start from the top; for example, a page holding positions 50 down to
    * 41 leaves 41 here, so the next page starts at 40.
    */
   private static int mLastEntryPosition = 0;

   private static Object mSyncObject = new Object();

   /**
    * Thread für die Daten
    */
   static ThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

   /**
    * Aktualisiert die Timeline daten mit dem parse backend.<br/>
    * Der Update Prozess wird in einem Thread abgewickelt
    *
    * @param listener [@nullable] - der Listener der mit daten gefüttert wird
    */
   public static synchronized void refreshTimelineData(TimelineDataProvider listener) {
      // A null listener keeps the previous one, so a caller can trigger a refresh without
      // replacing the registered provider.
      if (listener != null)
         mListener = listener;
      if (mListener != null && mTimelineEntrys != null && mTimelineEntrys.size() > 0)
         mListener.onCachedDataAvailable(mTimelineEntrys);

      // While a refresh is running, a further call only delivers cached data; the worker thread
      // clears the flag in the finally block.
      if (!mRefreshRunning) {
         mRefreshRunning = true;
         
         mExecutor.execute(new Runnable() {
            @Override
            public void run() {
               final ArrayList<TimelineEntry> timelineEntrys = new ArrayList<>();
               boolean newDataAvailable = false;
               try {
                  // Last Entrys Laden
                  final int pagedTo = mLastEntryPosition;
                  // Resetting the cursor to -1 drops the position filter so the query returns the
                  // newest page; loadTimelineData then moves the cursor to that page's last row.
                  mLastEntryPosition = -1;
                  List<Timeline> timeline = loadTimelineData(PAGING_NUMBER_OF_ELEMENTS);
                  if (timeline != null && timeline.size() > 0) {
                     // Das erste Element ist Top aktuell
                     Date lastUpdate = timeline.get(0).getUpdatedAt();
                     // Update nur wenn eine Differenz von 20ms besteht
                     if (mLastUpdate == null || (lastUpdate.getTime() - mLastUpdate.getTime()) > 20) {
                        // The first row's update time is compared with the stored one. With 1000
                        // ms stored, a new time of 1015 ms differs by 15, which is not above 20,
                        // so the cache is kept; 1030 ms would rebuild it.
                        mLastUpdate = lastUpdate;
                        // Neue Liste Bauen und die Bools setzen
                        for (Timeline entry : timeline) {
                           ArrayList<TimelineEntry> newEntrys = TimelineEntry.createEntrysFromTimelineObject(entry);
                           // createEntrysFromTimelineObject returns a list on every path, so new
                           // data is flagged as soon as any row is processed, even if that row's
                           // list is empty.
                           if (newEntrys != null) {
                              timelineEntrys.addAll(newEntrys);
                              newDataAvailable = true;
                           }
                        }
                        // The rebuilt list replaces the cache and drops any pages that
                        // loadNextPage appended earlier.
                        mTimelineEntrys = timelineEntrys;
                     } else mLastEntryPosition = pagedTo; // the cache keeps its pages: page on below them
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  // This runs on every path, including exceptions, so the flag is cleared and a
                  // registered listener gets exactly one of the two callbacks.
                  mRefreshRunning = false;

                  if (mListener != null) {
                     // Callbacks are posted to the main looper, so listeners run on the UI thread
                     // instead of the executor thread.
                     Handler hand = new Handler(Looper.getMainLooper());
                     if (newDataAvailable)
                        hand.post(new Runnable() {
                           @Override
                           public void run() {
                              mListener.onNewDataAvailable(timelineEntrys);
                           }
                        });
                     else {
                        hand.post(new Runnable() {
                           @Override
                           public void run() {
                              mListener.onNoNewDataAvailable();
                           }
                        });
                     }
                  }
               }
            }
         });
      }
   }

   /**
    * Lädt weitere Daten aus dem Parse Refernz. Verwendet Paging
    */
   public static void loadNextPage(final TimelinePagingProvider listener) {
      mExecutor.execute(new Runnable() {
         @Override
         public void run() {

            List<Timeline> newData = loadTimelineData(PAGING_NUMBER_OF_ELEMENTS);
            final ArrayList<TimelineEntry> timelineEntrys = new ArrayList<>();
            if (newData != null && newData.size() > 0) {
               for (Timeline entry : newData) {
                  ArrayList<TimelineEntry> newEntrys = TimelineEntry.createEntrysFromTimelineObject(entry);
                  boolean addThisOne = true;
                  // Bereits vorhandene Marketing Messages nicht doppelt hinzufügen
                  if (newEntrys != null && newEntrys.size() == 1
                          && newEntrys.get(0).getMarketingMessage() != null) {
                     // Marketing entries already in the cache are skipped by object id; question
                     // and answer entries are added without such a check.
                     for (TimelineEntry timelineEntry : mTimelineEntrys) {
                        MarketingText savedMM = timelineEntry.getMarketingMessage();
                        if (savedMM != null && savedMM.getObjectId().equals(newEntrys.get(0).getMarketingMessage().getObjectId())) {
                           addThisOne = false;
                           break;
                        }
                     }
                  }
                  if (addThisOne) {
                     timelineEntrys.addAll(newEntrys);
                  }
               }
               // This reads and appends to the cache, so a refresh must have filled
               // mTimelineEntrys before this runs.
               mTimelineEntrys.addAll(timelineEntrys);
            }

            if (listener != null) {
               Handler hand = new Handler(Looper.getMainLooper());
               hand.post(new Runnable() {
                  @Override
                  public void run() {
                     listener.onMoreData(timelineEntrys);
                  }
               });
            }
         }
      });
   }

   /**
    * Lädt Timeline Daten vom Parse Backend.
    *
    * @param numberOfElements - wie viele sollen geladen werden
    */
   private static List<Timeline> loadTimelineData(int numberOfElements) {
      List<Timeline> list = null;

      try {
         ParseQuery<Timeline> timelineQuery = new ParseQuery<>(Timeline.class);

         timelineQuery.orderByDescending("position");
         timelineQuery.include("answer");
         timelineQuery.include("answerReader");
         timelineQuery.include("questionAQUser");
         timelineQuery.include("marketingText");
         timelineQuery.whereNotEqualTo("deleted", true);
         timelineQuery.whereNotEqualTo("hidden", true);
         // At -1 no position filter is applied, and the page holds the highest positions, newest
         // first.
         if(mLastEntryPosition>-1)
            timelineQuery.whereLessThan("position",mLastEntryPosition);
         timelineQuery.setLimit(numberOfElements);
         list = timelineQuery.find();
         // Moves the cursor to the smallest position on this page; an empty result makes this line
         // throw, and the catch then returns null without moving the cursor.
         mLastEntryPosition = list.get(list.size()-1).getPosition();

      } catch (Exception e) {
         e.printStackTrace();
         list = null;
      }

      return list;
   }

}
