/*
 * Extends the Parse installation with a user pointer and keeps that pointer on the logged-in user.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;

@ParseClassName("_Installation")
public class Installation extends ParseInstallation {

    public static Installation getCurrentInstallation() {
        return (Installation) ParseInstallation.getCurrentInstallation();
    }

    /**
     * Returns true only when it replaced the stored user with the current one, after which the
     * profile's user is reset; the change stays local until the installation is saved. When the
     * user already matches, it refetches that user synchronously instead, and a fetch failure is
     * only printed. With no logged-in user it returns false.
     */
    public boolean updateUser() {
        boolean didChange = false;
        User user = User.getCurrentUser();
        if (user != null) {
            User installationuser = (User) getParseUser(KEY_USER);
            if (installationuser == null || installationuser.hasSameId(user) == false) {
                didChange = true;
                put(KEY_USER, user);
                AQContext.getProfile().resetMyUser();
            } else {
                try {
                    installationuser.fetch();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return didChange;
    }

    private static final String KEY_USER = "user";
}
