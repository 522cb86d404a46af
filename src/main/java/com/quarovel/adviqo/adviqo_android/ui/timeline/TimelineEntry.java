/*
 * Represents one row of the timeline list, told apart by mType: a marketing text, a question, an
 * answer, a date separator or a load-more marker. createEntrysFromTimelineObject fetches the Parse
 * objects referenced by one Timeline record and turns it into zero, one or three entries. The
 * public Date constructor builds separators and, given null, the load-more marker. The adapter
 * uses the type constants as view types and stores a separator's row view in mView.
 */
package com.quarovel.adviqo.adviqo_android.ui.timeline;

import android.text.TextUtils;
import android.view.View;

import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.MarketingText;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.Timeline;

import java.util.ArrayList;
import java.util.Date;

/**
 * Eintrag in der Timeline kann ein "Timeline No More Messages (Ende)"-Eintrag sein, oder ein
 * Admin Message Eintrag
 */
public class TimelineEntry {
   /**
    * The values 0 to 4 double as list view types, so they must stay contiguous from 0 to match the
    * adapter's view type count.
    */
   public final static int MESSAGE_TYPE_MARKETING_MESSAGE = 0;
   public final static int MESSAGE_TYPE_QUESTION = 1;
   public final static int MESSAGE_TYPE_ANSWER = 2;
   public final static int MESSAGE_TYPE_LOAD_MORE = 3;
   public final static int MESSAGE_TYPE_SEPERATOR = 4;

   /**
    * Minimum text length for both the question and the answer; shorter pairs are dropped when
    * entries are built.
    */
   private static final int MIN_MESSAGE_LENGTH = 20;

   private int mType = MESSAGE_TYPE_MARKETING_MESSAGE;

   private AQChatMessage mAnswer = null;
   private AQChatMessage mQuestion = null;
   private MarketingText mMarketingText = null;
   private AQUser mAQUser;
   private Reader mReader;
   private Date mDate = null;

   private boolean mIsGone;
   /**
    * The adapter sets this only for separator rows, so a following row can hide the separator's
    * image.
    */
   private View mView;

   private TimelineEntry(AQChatMessage message, AQUser user) {
      mType = MESSAGE_TYPE_QUESTION;
      mQuestion = message;
      mAQUser = user;
   }

   private TimelineEntry(AQChatMessage message, Reader reader) {
      mType = MESSAGE_TYPE_ANSWER;
      mAnswer = message;
      mReader = reader;

   }

   private TimelineEntry(MarketingText message) {
      mType = MESSAGE_TYPE_MARKETING_MESSAGE;
      mMarketingText = message;
   }

   /**
    * A date makes a separator; null makes the load-more marker, which keeps no date.
    */
   public TimelineEntry(Date date) {
      if (date != null) {
         mType = MESSAGE_TYPE_SEPERATOR;
         mDate = date;
      } else {
         mType = MESSAGE_TYPE_LOAD_MORE;
      }
   }

   public void setView(View v) {
      mView = v;
   }

   public View getView() {
      return mView;
   }

   public int getType() {
      return mType;
   }


   public AQChatMessage getAnswer() {
      return mAnswer;
   }

   public AQChatMessage getQuestion() {
      return mQuestion;
   }

   public MarketingText getMarketingMessage() {
      return mMarketingText;
   }

   public AQUser getAQUser() {
      return mAQUser;
   }

   public Reader getReader() {
      return mReader;
   }

   /**
    * Ein Timeln Object kann eine Chat Antwort, eine Antwort und eine Frage oder ein "Marketing-Message"
    * sein. Erstellt liste von Timeline Einträgen. Hierbei wird darauf geachtet, dass die Daten mal
    * Gefetched sind
    *
    * @param oneTimeline Timeline object
    * @return Liste mit Timeline einträgen
    */
   public static ArrayList<TimelineEntry> createEntrysFromTimelineObject(Timeline oneTimeline) {

      ArrayList<TimelineEntry> allEntrys = new ArrayList<TimelineEntry>();
      // Wenn MarketingMessage
      final MarketingText markMess = oneTimeline.getMarketingMessage();
      if (markMess != null) {
         try {
            // If the fetch fails, the marketing entry is left out and an empty list is returned.
            markMess.fetch();
            allEntrys.add(new TimelineEntry(markMess));
         } catch (ParseException e) {
            e.printStackTrace();
         }
      }
      // Wenn Normale Timeline
      else {
         final AQChatMessage answer = oneTimeline.getAnswer();
         final AQChatMessage question = oneTimeline.getQuestion();
         final AQUser aqUser = oneTimeline.getAQUser();
         final Reader reader = oneTimeline.getReader();
         // A record that lacks any of the four references yields an empty list without any fetch.
         if (question != null && answer != null && aqUser != null && reader != null) {
            try {

               // Fetch alle
               question.fetch();
               answer.fetch();
               aqUser.fetch();
               reader.fetch();

               // Die Daten sind Fehlerhaft, leere Liste zurückgeben
               if (question.getMessage().length() < MIN_MESSAGE_LENGTH
                       || answer.getMessage().length() < MIN_MESSAGE_LENGTH
                       || aqUser.getBirthday() == null) {
                  // Rejected pairs return an empty list, so the caller adds nothing for this
                  // record; for example, a 19-character question or a user without a birthday is
                  // rejected.
                  return allEntrys;
               }
               // Sofort beenden sollte der User keinen Name haben.
               if( TextUtils.isEmpty(aqUser.getName())) {
                  return allEntrys;
               }

            } catch (Exception e) {
               e.printStackTrace();
               return allEntrys;
            }
            // The separator, dated by the question's creation time, comes first, followed by the
            // question and then the answer, which is the order the list shows them in.
            allEntrys.add(new TimelineEntry(question.getCreatedAt()));
            allEntrys.add(new TimelineEntry(question, aqUser));
            allEntrys.add(new TimelineEntry(answer, reader));
         }
      }
      return allEntrys;
   }

   public void setGone(boolean gone) {
      mIsGone = gone;
   }

   public Date getCreatedAt() {
      // Falls back from answer to question to marketing text, and returns the current time for
      // separator and load-more entries, which hold none of these.
      return getAnswer() != null ? getAnswer().getCreatedAt() : getQuestion() != null ? getQuestion().getCreatedAt() : getMarketingMessage() != null ? getMarketingMessage().getCreatedAt() : new Date();
   }

   public boolean isGone() {
      return mIsGone;
   }

   public Date getDate() {
      return mDate;
   }
}
