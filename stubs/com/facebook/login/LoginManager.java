/*
 * Stand-in for the Facebook SDK's LoginManager: opens the (absent) Facebook login screen with
 * startActivityForResult; its answer comes back through CallbackManager.onActivityResult. RESULT_OK
 * with the account's extras is success (token, then onSuccess, then the profile becomes current),
 * RESULT_CANCELED is cancel, anything else an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    // Extras of the login screen: the request's permissions (string list), then its answer.
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES = "expires"; // long, epoch millis; default 60 days on
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PICTURE = "picture"; // optional picture link
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> onResult(callback, resultCode, data));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static void onResult(FacebookCallback<LoginResult> callback, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK || token == null || userId == null) {
            String err = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            callback.onError(new FacebookException(err != null ? err : resultCode == Activity.RESULT_OK
                    ? "login result has no account" : "login failed, resultCode " + resultCode));
            return;
        }
        AccessToken accessToken = new AccessToken(token, userId,
                data.getLongExtra(EXTRA_EXPIRES, System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        // As on a device, the profile is fetched after login: it becomes current after onSuccess.
        Profile.setCurrentProfile(new Profile(userId,
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_PICTURE)));
    }
}
