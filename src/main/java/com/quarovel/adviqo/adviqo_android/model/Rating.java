/*
 * Wraps a Parse Rating row: an integer rating given by a user to a reader. getRating returns 0
 * when no rating is stored.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Rating")
public class Rating extends ParseObject {

    public static final String KEY_RATING = "rating";
    public static final String KEY_USER = "user";
    public static final String KEY_READER = "reader";


    public int getRating(){
        return getInt(KEY_RATING);
    }

    public void setRating(int rating){
        put(KEY_RATING, rating);
    }

    public User getUser(){
        return (User) get(KEY_USER);
    }

    public Reader getReader(){
        return (Reader) get(KEY_READER);
    }

    public void setReader(Reader reader){
        put(KEY_READER,reader);
    }

    /**
     * Leaves the user field untouched when nobody is logged in.
     */
    public void setMeAsUser() {
        User user = User.getCurrentUser();
        if (user!=null){
            put(KEY_USER,user);
        }
    }

}
