/*
 * Wraps one chat history row, which is either a reader chat (a Reader plus a ChatAbstract) or a
 * random chat request, and answers from whichever is set. Every entry without a chat abstract
 * counts as random. getMessage and deletion branch between the two kinds. compareTo orders entries
 * newest first by the update time of their last message.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.ChatAbstract;
import com.quarovel.adviqo.adviqo_android.model.ParseOperations;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageHistoryEntry implements Comparable<ChatMessageHistoryEntry> {
  private static final String TAG = ChatMessageHistoryEntry.class.getSimpleName();
  private Reader mReader;
  private ChatAbstract mChatAbstract;
  private RandomChatRequest mChatRequest;

  public ChatMessageHistoryEntry(Reader reader, ChatAbstract chatAbstract) {
    mReader = reader;
    mChatAbstract = chatAbstract;
  }

  public ChatMessageHistoryEntry(RandomChatRequest chatRequest) {
    mChatRequest = chatRequest;
  }

  public RandomChatRequest getRandomChatRequestIfExist() {
    return mChatRequest;
  }

  /**
   * Get the last message of the entry
   */
  public AQChatMessage getMessage() {
    // Exceptions are swallowed and give null. That includes the exception from an entry that has
    // neither a chat abstract nor a request. A request with no messages also gives null.
    AQChatMessage ret = null;
    try {
      if (mChatAbstract != null) {
        ret = mChatAbstract.getLastMessage();
      } else if (mChatRequest.getMessages() != null
          && mChatRequest.getMessages().size() >= 1) {
        ret = mChatRequest.getMessages().get(0);
      }
    } catch (Exception e) {
    }
    return ret;
  }
  public boolean isReceivedMessage() {
      if(mChatAbstract != null) {
          return mChatAbstract.isReceivedMessage();
      }
    return false;
  }
  public boolean isRandomMessage() {
    return mChatAbstract == null;
  }

  public Reader getReader() {
    return mReader;
  }
  /**
   * Reader chats are marked deleted through ParseOperations for the partner and the current user.
   * Random chats instead delete their messages and then the request itself.
   */
  public void setDeletedStateForAllMessages() {
    if(mChatRequest == null) {
      User from = mChatAbstract.getPartner();
      User to = User.getCurrentUser();
      if(from != null && to != null) {
        ParseOperations.setDeleteStateToAllMessagesBetween(from, to, null);
      } else {
        Logg.e(TAG, "");
      }
      return;
    }
    List<AQChatMessage> msgs = mChatRequest.getMessages();
    List<ParseObject> msgsAsPO = new ArrayList<ParseObject>();
    // Looping over Object skips null elements, since instanceof is false for null.
    for(Object o: msgs) {
      if(o instanceof AQChatMessage) {
        msgsAsPO.add((ParseObject)o);
      }
    }
    try {
      // deleteAll runs synchronously and blocks the calling thread. A failure is only printed, and
      // the request is still deleted in the background afterwards.
      ParseObject.deleteAll(msgsAsPO);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    mChatRequest.deleteInBackground();
  }

  @Override
  public int compareTo(ChatMessageHistoryEntry another) {
    // The order is reversed so the most recently updated entry sorts first. Entries without a
    // message or date sort after all others, so the order stays consistent.
    try {
      // Example: if this entry was updated earlier than another, other.compareTo(mine) is positive
      // and this entry sorts after it. If only mine is null the result is 1; two nulls compare as
      // 0.
      Date mine = getMessage() == null ? null : getMessage().getUpdatedAt();
      Date other = another.getMessage() == null ? null : another.getMessage().getUpdatedAt();
      if (mine == null || other == null) {
        return mine == other ? 0 : mine == null ? 1 : -1;
      }
      return other.compareTo(mine);
    } catch (Exception e) {
      Logg.w(TAG, "Compare 2 ChatMessageHistoryEntry failed");
    }
    return 0;
  }
}
