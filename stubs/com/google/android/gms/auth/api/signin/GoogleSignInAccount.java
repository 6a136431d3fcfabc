/*
 * Stand-in for Play Services' GoogleSignInAccount: the account the sign-in screen returned. Its id
 * token (and so the sign-in) expires an hour after sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private static final long LIFETIME_MS = 3600_000L;
    private final String id, email, displayName, idToken;
    private final Uri photoUrl;
    private final long expiresAt = System.currentTimeMillis() + LIFETIME_MS;

    GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getId() { return id; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public Uri getPhotoUrl() { return photoUrl; }
    public String getIdToken() { return idToken; }
    public boolean isExpired() { return System.currentTimeMillis() >= expiresAt; }
}
