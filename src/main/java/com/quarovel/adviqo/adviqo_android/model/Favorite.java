/*
 * Wraps a Parse Favorite row that links a user to a reader with a favorite flag. isFavorite reads
 * false when the flag is absent.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Favorite")
public class Favorite extends ParseObject {
    public static final String KEY_USER = "user";
    public static final String KEY_READER = "reader";
    public static final String KEY_FAVORITE = "favorite";


    public boolean isFavorite(){
        return getBoolean(KEY_FAVORITE);
    }

    public void setFavorite(boolean fav){
        put(KEY_FAVORITE,fav);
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
     * With no logged-in user the user field is left unchanged.
     */
    public void setMeAsUser() {
        User user = User.getCurrentUser();
        if (user!=null){
            put(KEY_USER,user);
        }
    }
}
