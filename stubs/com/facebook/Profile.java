/*
 * Stand-in for the Facebook SDK's Profile: the logged-in user's id, name and picture; setting the
 * current profile notifies the tracking ProfileTrackers.
 */
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile current;
    private final String id, name, picture;

    // picture: base picture link, or null for the Graph API's one.
    public Profile(String id, String name, String picture) {
        this.id = id;
        this.name = name;
        this.picture = picture;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) ProfileTracker.notifyChanged(old, profile);
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        String base = picture != null ? picture : "https://graph.facebook.com/" + id + "/picture";
        return Uri.parse(base).buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
