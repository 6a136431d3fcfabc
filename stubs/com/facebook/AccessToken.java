/*
 * Stand-in for the Facebook SDK's AccessToken: the token, user id and expiry of the logged-in
 * account; LoginManager makes it current after a successful login.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token, userId;
    private final long expiresMillis;

    public AccessToken(String token, String userId, long expiresMillis) {
        this.token = token;
        this.userId = userId;
        this.expiresMillis = expiresMillis;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresMillis;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
