/*
 * Binds timeline entries to list rows and picks one of five row layouts by the entry's type.
 * getItemViewType returns that type, which is also the key into mLayoutsToTypeMap for inflating,
 * and getView then fills the row through a per-type helper. Separator rows store their view on the
 * entry, so a following marketing or load-more row can hide the separator's image. Binding the
 * load-more row asks the PagingListener for the next page, and taps on answer rows send the reader
 * to the ElementClickedListener.
 */
package com.quarovel.adviqo.adviqo_android.ui.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.MarketingText;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.views.ProfileStatusImageView;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericAdapter;

public class TimelineAdapter extends GenericAdapter<TimelineEntry> {
   private static final String TAG = TimelineAdapter.class.getSimpleName();

   public interface ElementClickedListener {
      void onReaderClicked(Reader clickedReader);
   }
   /**
    * Maps a TimelineEntry type constant to the layout resource inflated for it; its size is also
    * the view type count.
    */
   SparseIntArray mLayoutsToTypeMap = new SparseIntArray();
   ElementClickedListener mListener;
   TimelineFragment mParent = null;
   private Context context;
   private final PagingListener mPagingListener;

   public TimelineAdapter(Context context, ElementClickedListener listener, PagingListener pagingListener) {
      super(context);
      this.context = context;
      mListener = listener;
      mPagingListener = pagingListener;
      mLayoutsToTypeMap.append(TimelineEntry.MESSAGE_TYPE_ANSWER, R.layout.listitem_timeline_message_plain_right);
      mLayoutsToTypeMap.append(TimelineEntry.MESSAGE_TYPE_QUESTION, R.layout.listitem_timeline_message_plain_left);
      mLayoutsToTypeMap.append(TimelineEntry.MESSAGE_TYPE_MARKETING_MESSAGE, R.layout.listitem_timeline_marketing_text);
      mLayoutsToTypeMap.append(TimelineEntry.MESSAGE_TYPE_SEPERATOR, R.layout.listitem_timeline_seperator);
      mLayoutsToTypeMap.append(TimelineEntry.MESSAGE_TYPE_LOAD_MORE, R.layout.listitem_chat_message_bottom);
   }

   @Override
   public int getViewTypeCount() {
      // Returns 5; the type constants run from 0 to 4, so every type falls inside the range the
      // list view expects when it recycles rows by type.
      return mLayoutsToTypeMap.size();
   }

   @Override
   public int getItemViewType(int position) {
      return getItem(position).getType();
   }
   public interface PagingListener {
      void onNextPageRequest();
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {


      final TimelineEntry entry = getItem(position);
      int type = getItemViewType(position);

      // The list hands back only views of the same view type, so reusing convertView keeps the
      // layout matching the entry; a new view is inflated only when none is handed in.
      if (convertView == null) {
         convertView = mInflater.inflate(mLayoutsToTypeMap.get(type), parent, false);
      }

      switch (type) {
         case TimelineEntry.MESSAGE_TYPE_SEPERATOR:
            // Keeping the row's view on the entry lets the next row reach back and hide this
            // separator's image.
            entry.setView(convertView);
            final TextView tv_date = (TextView) convertView.findViewById(R.id.seperator_date);
            tv_date.setText(DateUtil.getTimeString(entry.getDate(),false));
            convertView.findViewById(R.id.seperator_image).setVisibility(View.GONE);
            break;

         case TimelineEntry.MESSAGE_TYPE_QUESTION:
            fillChatMessageView(convertView, entry, true);
            break;
         case TimelineEntry.MESSAGE_TYPE_ANSWER:
            fillChatMessageView(convertView, entry, false);
            break;
         case TimelineEntry.MESSAGE_TYPE_MARKETING_MESSAGE:
            // Wenn der vorherige Eintrag ein TimlineEntry ist dann das Icon ausblenden
            if (position > 0) {
               // Reads the preceding entry's stored view; only separator rows set one here, so for
               // any other predecessor sepView is null and nothing changes.
               TimelineEntry seperator = getItem(position - 1);
               final View sepView = seperator.getView();
               if (sepView != null) {
                  sepView.findViewById(R.id.seperator_image).setVisibility(View.GONE);
               }
            }
            // The last argument is true only at position 0, where no row sits above the marketing
            // row and its own separator image is made invisible.
            fillMarketingMessageView(position, convertView, entry.getMarketingMessage(), position < 1);
            
            break;

         case TimelineEntry.MESSAGE_TYPE_LOAD_MORE:
            // Wenn der vorherige Eintrag ein TimlineEntry ist dann das Icon ausblenden
            if (position > 0) {
               final TimelineEntry seperator = getItem(position - 1);
               final View sepView = seperator.getView();
               if (sepView != null) {
                  sepView.findViewById(R.id.seperator_image).setVisibility(View.GONE);
               }
            }

            fillNextPageLoader(convertView, entry.isGone());
            // This fires on every bind of the load-more row, so scrolling it back into view
            // requests another page.
            mPagingListener.onNextPageRequest();
            break;
      }

      // Der top padding beim ersten Element vergrößern, nicht wirklich schön
      if (position == 0) {
         convertView.setPadding(convertView.getPaddingLeft(), Utils.dpToPx(48), convertView.getPaddingRight(), convertView.getPaddingBottom());
      } else {
         // Recycled views keep the padding from an earlier bind, so every row except the first has
         // its top padding reset to 0, and the first gets 48 dp.
         convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
      }

      return convertView;
   }

   private void fillNextPageLoader(View convertView, boolean gone) {
      if (gone) {
         // INVISIBLE rather than GONE keeps the row's space in the list while hiding its content.
         convertView.setVisibility(View.INVISIBLE);
      } else {
         convertView.setVisibility(View.VISIBLE);
      }
   }

   private void fillChatMessageView(View theView, final TimelineEntry entry, boolean isQuestion) {
      TextView tv = (TextView) theView.findViewById(R.id.chat_message);
      TextView tv_date = (TextView) theView.findViewById(R.id.message_header_date);
      TextView tv_header = (TextView) theView.findViewById(R.id.message_header);
      ImageView iv = (ImageView) theView.findViewById(R.id.chat_avatar);
      TextView on_offline = (TextView) theView.findViewById(R.id.label_on_offline);

      // Views are reused between entries of the same type, so each visibility this method relies
      // on is set explicitly before the row is filled.
      theView.findViewById(R.id.parent_attachment).setVisibility(View.GONE);
      iv.setVisibility(View.VISIBLE);
      tv_header.setVisibility(View.VISIBLE);
      tv_date.setVisibility(View.GONE);

      // Header einblenden und if bedingungen Füllen
      String headerText =null ;
      if (isQuestion) {
         on_offline.setVisibility(View.INVISIBLE);
         tv.setText(entry.getQuestion().getMessage());
         String dateString = DateUtil.getTimeString(entry.getQuestion().getCreatedAt(),false);
         tv_date.setText(dateString);
         // Gender 1 = weiblich
         if (entry.getAQUser().getGender() == User.GENDER_FEMALE) {
            // The header is a format string filled with the user's age, which is computed from the
            // birthday; createEntrysFromTimelineObject drops users without a birthday, so one is
            // present here.
            headerText = String.format(AQContext.getResString(R.string.timeline_message_header_female_wc),
                    DateUtil.getAge(entry.getAQUser().getBirthday()));
            iv.setImageResource(R.drawable.avatar_female);
         } else {
            headerText = String.format(AQContext.getResString(R.string.timeline_message_header_male_wc),
                    DateUtil.getAge(entry.getAQUser().getBirthday()));
            iv.setImageResource(R.drawable.avatar_male);
         }
         iv.setOnClickListener(null);

      }
      else {
         on_offline.setVisibility(View.VISIBLE);
         String dateString = DateUtil.getTimeString(entry.getAnswer().getCreatedAt(),false);
         tv_date.setText(dateString);
         tv.setText(entry.getAnswer().getMessage());
         // The text label below shows the online state, so the avatar's own status display is
         // switched off when the view supports it.
         if (iv instanceof ProfileStatusImageView)
            ((ProfileStatusImageView) iv).setDoNotShowOnlineStatus();
         entry.getReader().showProfilePictureIn(iv);

         // There are three cases: ONLINE and OFFLINE each get their own label and style, and any
         // other status, including null, gets the invisible label.
         Reader.Status onlineStatus = entry.getReader().getOnlineStatus();
         if (onlineStatus == Reader.Status.ONLINE) {
            on_offline.setText(R.string.on_offline_status_online);
            on_offline.setTextAppearance(AQContext.getContext(), R.style.AQ_Text_timelineOnline);
         } else if (onlineStatus == Reader.Status.OFFLINE) {
            on_offline.setText(R.string.on_offline_status_offline);
            on_offline.setTextAppearance(AQContext.getContext(), R.style.AQ_Text_NL_20_timelineOffline);
         } else {
            on_offline.setTextAppearance(AQContext.getContext(), R.style.AQ_Text_timelineInvisible);
            on_offline.setText(R.string.on_offline_status_invisible);
         }

         headerText = entry.getReader().getName();
         // The whole row, not just the avatar, reports the entry's reader to the listener when
         // tapped.
         theView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mListener.onReaderClicked(entry.getReader());
            }
         });
      }
      tv_header.setText(headerText);
   }

   private void fillMarketingMessageView(int currentPos, View theView, MarketingText message, boolean hideSeperator) {
      theView.findViewById(R.id.marketing_complete).setVisibility(View.VISIBLE);
      final TextView tv = (TextView) theView.findViewById(R.id.chat_message);
      TextView tv_header = (TextView) theView.findViewById(R.id.message_header);

      // Invisible rather than gone, so the first marketing row keeps the image's space without
      // showing it.
      if (hideSeperator) {
         theView.findViewById(R.id.seperator_image).setVisibility(View.INVISIBLE);
      } else {
         theView.findViewById(R.id.seperator_image).setVisibility(View.VISIBLE);
      }

      final String marketingMessageHeader = message.getMarketingMessageHeader();

      // A null or empty header hides the header view completely instead of leaving a blank line.
      if (TextUtils.isEmpty(marketingMessageHeader)) {
         tv_header.setVisibility(View.GONE);
      } else {
         tv_header.setText(marketingMessageHeader);
         tv_header.setVisibility(View.VISIBLE);
      }

      tv.setText(message.getMarketingMessage());
   }

}
