/*
 * Wraps a Parse RandomChatRequest: a user's request with its assigned reader, the list of chat
 * messages and the readers excluded from it. Both add methods read the stored list, append to it
 * and put it back, so changes stay local until the object is saved.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("RandomChatRequest")
public class RandomChatRequest extends ParseObject {

    public static final String KEY_USER = "user";
    public static final String KEY_MESSAGES = "messages";
    public static final String KEY_READER = "reader";
    public static final String KEY_EXCLUDED_READERS = "excludedReaders";
    private static final String TAG = RandomChatRequest.class.getSimpleName();

    public User getUser(){
        return (User) get(KEY_USER);
    }

    public void setUser(User user){
        put(KEY_USER,user);
    }

    public Reader getReader(){
        return (Reader) get(KEY_READER);
    }

    public void setReader(Reader reader){
        put(KEY_READER,reader);
    }

    public List<AQChatMessage> getMessages(){
        return getList(KEY_MESSAGES);
    }

    /**
     * A null list starts a new one. A message the list already contains is skipped with a log
     * entry, so repeated calls add it once.
     */
    public void addChatMessage(AQChatMessage message){
        List<AQChatMessage> messages = getMessages();
        if(messages == null){
            messages = new ArrayList<>();
        }

        if (!messages.contains(message)){
            messages.add(message);
            put(KEY_MESSAGES,messages);
        }else{
            Logg.d(TAG,"Skip adding message to RandomChatRequest, alredy exists!");
        }
    }

    public List<Reader> getExcludedReader() {
        return getList(KEY_EXCLUDED_READERS);
    }

    /**
     * Unlike addChatMessage, this makes no contains check, so adding the same reader twice stores
     * it twice.
     */
    public void addExcludedReader(Reader reader) {
        List<Reader> readers = getExcludedReader();
        if(readers == null){
            readers = new ArrayList<>();
        }
        readers.add(reader);
        put(KEY_EXCLUDED_READERS,readers);
    }
}
