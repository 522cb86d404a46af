/*
 * Binds chat messages to list rows through a reversed projection of the item list, showing the
 * user's own messages on a right-aligned layout and the partner's on a left-aligned one. getView
 * fills each row in order: the message text, then a day header and the time from addDate, then an
 * attachment image from addAttachment, and finally the combined text. Attachment fetches and image
 * loads call notifyDataSetChanged so that rows are bound again once the data arrives.
 * Long-pressing a partner's message opens a shared DeleteMessageDialog, whose OK result removes
 * the item and marks the message deleted on the backend. A list of selected positions is kept for
 * the user's own messages.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQAttachment;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * AQChatMessage Adapter to listview
 * 
 */
@SuppressLint("DefaultLocale")
public class ChatMessagesAdapter extends GenericAdapter<AQChatMessage> {
	private final static String TAG = ChatMessagesAdapter.class.getSimpleName();
	private Context context;
	private User partner = null;
	private static final int TYPE_OWN_IMAGE = 0; 
	private static final int TYPE_OWN_AUDIO = 1; 
	private static final int TYPE_OWN_VIDEO = 2; 
	private static final int TYPE_OWN_NOIMAGE = 3; 
	private static final int TYPE_FOREIGN_IMAGE = 4; 
	private static final int TYPE_FOREIGN_AUDIO = 5; 
	private static final int TYPE_FOREIGN_VIDEO = 6; 
	private static final int TYPE_FOREIGN_NOIMAGE = 7; 
	/**
	 * Indexed by view type: index 0 is the own-message layout and index 1 the partner layout, and
	 * getItemViewType only returns these two values.
	 */
	private int[] LAYOUTS = {R.layout.listitem_chat_message_plain_right, 
									R.layout.listitem_chat_message_plain_left
									};
	/**
	 * Scratch calendar that isSameDay overwrites for each date it compares, so it carries no state
	 * between calls.
	 */
	private Calendar cal;
	private FragmentManager mFragmentManager;
	private final ChatMessageFragment mChatFragment;
	
	/**
	 * Positions of the user's own messages picked for selection; setNewSelection does not check
	 * for duplicates, so a position can appear more than once.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
    private DeleteMessageDialog mDeleteDialog = null;
    /**
     * Refers to the same fragment as mChatFragment and is used to block the detail view while
     * operations are pending.
     */
    ChatMessageFragment mParent = null;

	public ChatMessagesAdapter(Context context, User partner, FragmentManager fragMa, ChatMessageFragment parent) {
		super(context);
        mParent = parent;
		this.context = context;
		this.partner = partner;
		cal = Calendar.getInstance();
		
		mFragmentManager = fragMa;
		mChatFragment = parent;
		
		// Every position-based lookup below goes through this projection, so a position is a row
		// index rather than a raw index into the item list.
		setProjection(new ReversedProjection());		
		
		// One dialog instance serves all rows, and each long-click only swaps the message it will
		// delete.
		mDeleteDialog  = new DeleteMessageDialog();
		mDeleteDialog.registerResultListener(new DeleteMessageDialog.ResultListener() {
			@Override
			public void onOk(AQChatMessage messageToDelete) {
				// The row is removed locally before callDeleteMessage and the background save, and
				// the list is refreshed without waiting for that save.
				removeItem(messageToDelete);
				messageToDelete.callDeleteMessage();
				messageToDelete.saveInBackground();
				notifyDataSetChanged();
			}
			
			@Override
			public void onCancel() {
				//Do nothing
			}
		});
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two layouts, so two view types, matching the 0 and 1 values from
		// getItemViewType.
		return LAYOUTS.length;
	}
	
	@Override
	public int getItemViewType(int position) {
		AQChatMessage message = getItem(position);
		try {
			// Own messages map to type 0; if meIsSender throws, the exception is printed and the
			// row falls through to type 1.
			if (message.meIsSender()){
					return TYPE_OWN_IMAGE;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 1;
	}
	
	private int getMajorType(int position) {
		AQChatMessage message = getItem(position);
		AQAttachment att = message.getAttachment();
		return att != null ? att.getType().majorType : -1;
	}
	
	private boolean meIsSender(int position) {
		AQChatMessage message = getItem(position);
		return message.meIsSender();
	}
	
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// initialize listitem beforehand
		final AQChatMessage message = getItem(position);
		
		// get type for current listitem and inflate layout
		final int type = getItemViewType(position);
		// Rows are reused only for type 0, because a type of 1 equals TYPE_OWN_AUDIO, so every
		// partner row is inflated anew and its passed-in convertView is dropped.
		if (convertView == null || type == TYPE_FOREIGN_AUDIO  || type == TYPE_OWN_AUDIO ) { convertView = mInflater.inflate(LAYOUTS[type], parent, false); }
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The text must be appended before addDate so that the time follows it, after the newline
		// makeMessage adds.
		makeMessage(message, ssb);
		
		 if(message.meIsSender()){
			 setContainerSelection(convertView, position);
		 }
		
		addDate(message, ssb, position, convertView);
		addAttachment(message, ssb, convertView, position);
		
		// By now the builder holds the text, a newline and the time, for example "Hello\n9:05".
		ViewUtils.setSpannable(convertView, R.id.chat_message, ssb, true, false);
		
			if(message.meIsSender() == false){
				// Only partner messages get this listener, and returning false leaves the
				// long-click unconsumed.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mDeleteDialog.setMessageToDelete(message, mChatFragment);
						mDeleteDialog.show(mFragmentManager, null);
						return false;
					}
				});
			}
			
		return convertView;
	}

	private void makeMessage(AQChatMessage message,
			SpannableStringBuilder ssb) {
		// Messages the user deleted show a fixed replacement string in place of their content.
		String msgText = AQContext.getResString(R.string.E2_0_replacement_for_deleted_messages);
		if(!message.isDeletedByMyself()){
			msgText = message.getMessage();
		}
		
    	if(msgText != null){
    		SpannableString text = new SpannableString(msgText);
    		ssb.append(text);
    		// The newline is added only when something can follow the text, either an attachment
    		// or a creation date that addDate turns into a time. Empty text gets no newline, so an
    		// image-only message shows just its time.
    		if(!TextUtils.isEmpty(text) && (message.getAttachment() != null || message.getCreatedAt() != null)){
    			ssb.append("\n");
    		}
    	}
	}

	private void addAttachment(final AQChatMessage message, SpannableStringBuilder ssb, View convertView, final int position) {

		View parentAttachment = convertView.findViewById(R.id.parent_attachment);
		final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.attachment_loading_progress);

		final AQAttachment attachment = message.getAttachment();
		// Clearing the image keeps a recycled row from showing a previous message's picture.
		if (attachment == null) {
			((ImageView) convertView.findViewById(R.id.chat_message_image)).setImageBitmap(null);
			progressBar.setVisibility(View.GONE);
			parentAttachment.setVisibility(View.GONE);
		} else {

			parentAttachment.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

				if (!attachment.isDataAvailable()) {
					// getView runs on the UI thread, so the attachment is fetched in the background
					// and the rows are bound again once it is there. A failure is only logged, and
					// the progress bar stays.
					attachment.fetchIfNeededInBackground(new GetCallback<AQAttachment>() {
						@Override
						public void done(AQAttachment fetched, ParseException e1) {
							if (e1 == null) {
								notifyDataSetChanged();
							} else {
								e1.printStackTrace();
							}
						}
					});
					// Returns with the container and the progress bar visible, and the image is
					// bound on a later getView call.
					return;
				}

            	String fileUrl;
				try {
					fileUrl = attachment.getFileUrl();
				} catch (Exception e1) {
					Logg.e(TAG, "Could not load the attachment URL, something really strange!");
					e1.printStackTrace();
					// On a URL failure the row keeps its spinner and no click handler is set.
					return;
				}
				final String url = fileUrl;

				ImageView image = (ImageView) convertView.findViewById(R.id.chat_message_image);
				// When loading completes, the spinner is hidden and the whole list is bound again.
				ImageLoader.getInstance().displayImage(url, image, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						notifyDataSetChanged();
					}
				});

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						// Taps are ignored while the chat fragment reports pending operations.
						if (mParent.hasPendingOperations()) { return; }
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						makeMessage(message, ssb);

						Date date = message.getCreatedAt();
						if (date != null) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTime(date);
							// Uses the same H:MM format as addDate, for example 14:07 or 9:05,
							// with the hour not zero-padded.
							SpannableString sps = new SpannableString(cal.get(Calendar.HOUR_OF_DAY) + ":" +String.format("%02d", cal.get(Calendar.MINUTE)));
							ssb.append(sps);
						}

						// The detail screen receives the image URL and the message text with its
						// time as one plain string.
						Intent intent = ChatMessageDetailActivity.getDetailStartIntent(mContext, v, url, ssb.toString());
						mContext.startActivity(intent);
						// overridePendingTransition(0, 0) removes the transition animation, and it
						// can only be called when the context is an Activity.
						if (mContext instanceof Activity) {
							((Activity)mContext).overridePendingTransition(0, 0);
						}
					}
				});
		}
	}
	

	private void addDate(AQChatMessage message, SpannableStringBuilder ssb, int position, View convertView) {
		//Date formating and adding
    	Date date = message.getCreatedAt();
		if(date != null){
			Calendar cal = GregorianCalendar.getInstance();
	    	cal.setTime(date);
	    	
	    	CharSequence dateString = null;
		    	// A day header is shown only on the first row or when the row before falls on a
		    	// different calendar day; otherwise dateString stays null. For example, rows at
		    	// 23:50 and at 00:10 the next day both get headers.
		    	if(position == 0 || !isSameDay(date, getItem(position-1).getCreatedAt())){
		    		// Today and yesterday use localized words, and older dates are formatted by
		    		// DateUtil.
		    		if(DateUtils.isToday(date.getTime())){
		    			dateString = context.getString(R.string.C5_0_today);
		    		}else if(DateUtil.isYesterday(date.getTime())){
		    			dateString = context.getString(R.string.C5_0_yesterday);
		    		}else{
		    			dateString = DateUtil.getTimeString(cal, false);
		    		}
		    	}
				
		    	ViewUtils.setText(convertView, R.id.date, dateString, true);
		    	
				// The time is appended after the text, so 09:05 becomes 9:05.
				SpannableString sps = new SpannableString(cal.get(Calendar.HOUR_OF_DAY) + ":" +String.format("%02d", cal.get(Calendar.MINUTE)));
	    		ssb.append(sps);
	    		
    	}
	
    	
	}
	
	/**
	 * Two dates match when both year and day-of-year are equal, so 31 Dec 2014 and 31 Dec 2015
	 * differ. If either date is null they match only when both are null, which means a neighbour
	 * without a date forces a header.
	 */
	private boolean isSameDay(Date d1, Date d2) {
		boolean day = true;
		if(d1 != null && d2 != null){
			cal.setTime(d1);
			int dayInYear1 = cal.get(Calendar.DAY_OF_YEAR);
			int year1 = cal.get(Calendar.YEAR);
			
			cal.setTime(d2);
			int dayInYear2 = cal.get(Calendar.DAY_OF_YEAR);
			int year2 = cal.get(Calendar.YEAR);
			
			if(dayInYear2 != dayInYear1 || year2 != year1)
				day = false;
		} else {
			if(d1 != d2)
				day = false;
		}

		return day;

	}

	
	private void setContainerSelection(View view, int position){
		
	}
	
	private void startActionModeAndSelect(int position){

		
	}
	
	/**
	 * The mode argument is not stored, and the call only rebinds the rows.
	 */
	public void setBatchMode(boolean mode) {
		notifyDataSetChanged();
	}

	/**
	 * Counts entries, so a position added twice counts twice.
	 */
	public boolean moreThanOneImageSelected(){
		return selected.size() > 1;
	}
	
	public void setNewSelection(int position) {

		// Only positions of the user's own messages can be selected.
		if(meIsSender(position)){
			// A position already in the list is added again.
			selected.add(position);
			notifyDataSetChanged();
		}
	}
	
	public boolean isPositionChecked(int position) {
		return selected.contains(position);
	}
	
	public ArrayList<Integer> getCurrentCheckedPositions(){
		
		String delim = "";
		StringBuilder sb = new StringBuilder();
	    for (Integer i : selected) {
	        sb.append(delim);
	        sb.append(i);
	        delim = ", ";
	    }
	    
	    // Logs the positions comma-separated, for example "3, 7". The returned list is the
	    // adapter's own field, not a copy.
	    Log.d(TAG, "getCurrentCheckedPositions: " + sb.toString());
		
		return selected;
	}
	
	public void removeSelection(int position) {
		// Integer.valueOf makes this remove(Object), which deletes the first entry equal to the
		// position rather than the element at that index.
		selected.remove(Integer.valueOf(position));
		notifyDataSetChanged();

	}

	public void clearSelection() {
		// Replaces the list instead of clearing it, so a list returned earlier by
		// getCurrentCheckedPositions keeps its old entries.
		selected = new ArrayList<Integer>();
		notifyDataSetChanged();

	}
	
}
