package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

/**
 * This class corresponds to the AQUser table in parse backend: the profile of one _User
 * (name, gender, birthday, photo and the reader last talked to).
 */
@ParseClassName("AQUser")
public class AQUser extends ParseObject {

    /**
     * Keys are the column names of the AQUser table; renaming one stops reading existing rows.
     */
    public static final String KEY_USER = "user";
    public static final String KEY_NAME = "name";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_PROFILE_PICTURE = "profile_picture";
    public static final String KEY_LAST_READER = "lastReader";

    public void setUser(User user) {
        put(KEY_USER, user);
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    /**
     * 1 = female, 2 = male, 0 when not set.
     */
    public int getGender() {
        // getInt gives 0 for a missing value, which is why 0 means not set.
        return getInt(KEY_GENDER);
    }

    public void setGender(int gender) {
        put(KEY_GENDER, gender);
    }

    public Date getBirthday() {
        return getDate(KEY_BIRTHDAY);
    }

    public void setBirthday(Date birthday) {
        put(KEY_BIRTHDAY, birthday);
    }

    /**
     * Returns null when there is no picture.
     */
    public String getProfileImageUrl() {
        ParseFile pf = getParseFile(KEY_PROFILE_PICTURE);
        if (pf != null) {
            return pf.getUrl();
        }
        return null;
    }

    /**
     * Stores the reader and saves in the background. Callers pass a Reader or the reader's
     * User (chat partner); a User is turned into its Reader with a blocking query, so that runs on
     * its own thread. A User that is no reader is ignored.
     */
    public void setLastReader(ParseObject readerOrUser) {
        if (readerOrUser instanceof User) {
            final User user = (User) readerOrUser;
            // The thread is not awaited: the reader is stored later, so getLastReader right after
            // this can still return the old one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    storeLastReader(user.getAsReader());
                }
            }).start();
        } else if (readerOrUser instanceof Reader) {
            // A Reader is stored at once, on the caller's thread.
            storeLastReader((Reader) readerOrUser);
        }
    }

    private void storeLastReader(Reader reader) {
        // A null reader (a User that is no reader) changes nothing and saves nothing.
        if (reader != null) {
            put(KEY_LAST_READER, reader);
            saveInBackground();
        }
    }

    /**
     * Blocking (fetches the reader if needed): keep it off the main thread. Null when none is set
     * or the fetch fails.
     */
    public Reader getLastReader() {
        Reader reader = (Reader) getParseObject(KEY_LAST_READER);
        if (reader != null) {
            try {
                // fetchIfNeeded goes to the network only when the pointer has no data yet.
                reader.fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
                // A failed fetch yields null rather than an unloaded pointer.
                return null;
            }
        }
        return reader;
    }
}
