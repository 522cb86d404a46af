/*
 * Adapts a list of chat history entries to swipeable rows: each row shows the partner name and
 * avatar, the last message with its time and an unread badge, and hides the call-only views. One
 * SwipeAnimator handles touches on each row's entry view and reports a finished swipe through
 * onSwipedOut, which reveals that row's delete and cancel overlay. Delete marks the entry's
 * messages deleted, removes it from the caller's list and runs the change animation, whose
 * positions are recorded on the first layout. Cancel hides the overlay and swipes the row back.
 * Presses go to CallChatListener with the call_chat_goto id.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.ListViewDataChangedAnimation;
import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.StableIdsBaseAdapter;
import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.SwipeAnimator;

import java.util.List;

public class ChatHistoryAdapter extends StableIdsBaseAdapter implements SwipeAnimator.SwipeListener {
    private static final String TAG = ChatHistoryAdapter.class.getSimpleName();
    private CallChatListener mListener;
    /**
     * Held by reference, not copied, so remove() changes the list the caller passed in.
     */
    private List<ChatMessageHistoryEntry> mChatHistoryEntries = null;
    Context mContext;
    LayoutInflater inflater;
    SwipeAnimator mSwipeListener;
    ListViewDataChangedAnimation animator;

    /**
     * Receives the view id of what was pressed; both row click paths in this adapter pass
     * call_chat_goto.
     */
    public interface CallChatListener {
        public void onElementPressed(int viewID, ChatMessageHistoryEntry elem);
    }

    public ChatHistoryAdapter(ListView list, SwipeRefreshLayout lay, Context context, List<ChatMessageHistoryEntry> chatHistoryEntries, CallChatListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        mListener = listener;
        mChatHistoryEntries = chatHistoryEntries;
        // A single SwipeAnimator serves as the touch listener for every row and reports back to
        // this adapter through onSwipedOut.
        mSwipeListener = new SwipeAnimator(context, list, lay);
        mSwipeListener.setSwipedOutListener(this);
        animator = new ListViewDataChangedAnimation(list);

        // Record the item positions once the list has been laid out
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this run for the first layout pass only, so the
                // recorded positions come from the list as initially laid out.
                list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                animator.takePositions();
            }
        });

    }

    public int getCount() {
        return mChatHistoryEntries != null ? mChatHistoryEntries.size() : 0;
    }

    @Override
    public ChatMessageHistoryEntry getItem(int position) {
        return mChatHistoryEntries.get(position);

    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view without call_entry_element came from another layout and is not reused;
        // otherwise the recycled row is rebound in place.
        if (convertView == null || (convertView.findViewById(R.id.call_entry_element) == null)) {

            convertView = inflater.inflate(R.layout.chat_history_entry, parent, false);
            ViewUtils.setFonts(convertView);
        }

        // Runs before the bounds check below and calls getItem(position), so position must be
        // valid for the list.
        initSwipeOutForItem(position, convertView);

        final TextView advisorName = (TextView) convertView.findViewById(R.id.call_chat_entry_advisor_name);
        final TextView subText1 = (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext1);
        final TextView subText2 = (TextView) convertView.findViewById(R.id.call_chat_elem_advisor_subtext2);
        final ImageView advImage = (ImageView) convertView.findViewById(R.id.call_chat_entry_advisior_image);

        // When position is past the end of the list, null is returned instead of a row.
        if (mChatHistoryEntries != null && mChatHistoryEntries.size() > position) {
            ChatMessageHistoryEntry elem = mChatHistoryEntries.get(position);
            String name;
            if (elem.isRandomMessage()) {
                name = AQContext.getResString(R.string.C6_0_random_message_list_replacement_for_reader_name);
                advImage.setImageResource(R.drawable.avatar_unisex);
            } else {
                name = elem.getReader().getName();
                elem.getReader().showProfilePictureIn(advImage);
            }
            AQChatMessage msg = elem.getMessage();
            // With no message, the row is replaced by an empty plain View that has none of the
            // row's content.
            if (msg == null) {
                Logg.e(TAG, "getView(): Message null? ERROR!");
                convertView = new View(mContext);
            } else {

                String chatMessageTime = elem.getMessage().getMessageTime();
                // Text precedence: a null message text becomes the image placeholder, sent
                // messages get a "> " prefix, and a message deleted by this user overrides both
                // with the deleted placeholder.
                String lastChatMessage = elem.getMessage().getMessage();
                if (lastChatMessage == null)
                    lastChatMessage = AQContext.getResString(R.string.C6_0_message_list_replacement_for_image);
                if (!elem.isReceivedMessage())
                    lastChatMessage = "> " + lastChatMessage;

                if (elem.getMessage().isDeletedByMyself())
                    lastChatMessage = AQContext.getResString(R.string.C6_0_replacement_text_for_deleted);

                TextView chat_badge = (TextView) convertView.findViewById(R.id.badge_count);
                User partner = elem.getMessage().getPartner();
                // Random messages never show a badge; otherwise the count stored for the partner's
                // object id is shown when above zero, e.g. 3 shows "3" and 0 hides the badge.
                if (!elem.isRandomMessage() && partner != null) {
                    int budge_count = PushPreferences.getChatBudge(partner.getObjectId());
                    if (budge_count > 0) {
                        chat_badge.setText(budge_count+"");
                        chat_badge.setVisibility(View.VISIBLE);
                    } else {
                        chat_badge.setVisibility(View.GONE);
                    }
                } else {
                    chat_badge.setVisibility(View.GONE);
                }

                // Recycled rows may carry other visibilities, so the time and goto views are shown
                // and the right action and stars hidden on each bind.
                TextView timeText = (TextView) convertView.findViewById(R.id.call_element_time);
                timeText.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.call_chat_goto).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.call_chat_elem_actin_right).setVisibility(View.GONE);
                convertView.findViewById(R.id.call_chat_elem_stars).setVisibility(View.GONE);

                advisorName.setText(name);
                timeText.setText(chatMessageTime);

                subText1.setText(lastChatMessage);
                subText2.setVisibility(View.GONE);

                // Looks the entry up by position at click time rather than reusing elem, so it
                // reads whatever sits at that index when clicked.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatMessageHistoryEntry elem = mChatHistoryEntries.get(position);
                        mListener.onElementPressed(R.id.call_chat_goto, elem);
                    }
                });

            }

        } else {
            Logg.w(TAG, "getview() on Chats, item not available");
            convertView = null;
        }
        return convertView;
    }


    /**
     * Marks the entry's messages deleted before dropping it from the list. The animation runs
     * after notifyDataSetChanged, against the positions recorded when the list was first laid out.
     */
    public void remove(ChatMessageHistoryEntry item) {
        item.setDeletedStateForAllMessages();
        mChatHistoryEntries.remove(item);
        this.notifyDataSetChanged();
        animator.animate();
    }

    /**
     * The entry view is tagged with the row root so onSwipedOut can find that row's overlay. The
     * overlay starts hidden on every bind, and delete acts on the item captured at bind time.
     */
    public void initSwipeOutForItem(int position, View convertView) {
        final View swipe_layout = convertView.findViewById(R.id.call_entry_element);
        swipe_layout.setTag(convertView);
        final View swipe_out_layout = convertView.findViewById(R.id.chat_swipe_out_layout);
        swipe_out_layout.setVisibility(View.INVISIBLE);
        final ChatMessageHistoryEntry item = getItem(position);
        convertView.findViewById(R.id.chat_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe_out_layout.setVisibility(View.INVISIBLE);
                mSwipeListener.swipeBack(swipe_layout, -1L);
            }
        });
        convertView.findViewById(R.id.chat_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(item);
            }
        });

        // Clicking the right action view animates the row out instead of waiting for a touch
        // swipe.
        convertView.findViewById(R.id.call_chat_elem_actin_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwipeListener.animateSwipeOut(swipe_layout, false);

            }
        });


        swipe_layout.setOnTouchListener(mSwipeListener);
        swipe_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "OnClick");
                if (mListener != null)
                    mListener.onElementPressed(R.id.call_chat_goto, item);
            }
        });

        // Each bind also calls swipeBack on the entry view, as the cancel button does, passing 0L
        // where cancel passes -1L.
        mSwipeListener.swipeBack(swipe_layout, 0L);

    }

    /**
     * Called by the SwipeAnimator after a row is swiped out. v is the entry view, whose tag is the
     * row root set in initSwipeOutForItem, so the overlay shown belongs to that row.
     */
    @Override
    public void onSwipedOut(View v) {
        ((View) v.getTag()).findViewById(R.id.chat_swipe_out_layout).setVisibility(View.VISIBLE);
    }
}
