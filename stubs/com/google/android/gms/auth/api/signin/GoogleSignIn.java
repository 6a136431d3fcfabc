/*
 * Stand-in for Play Services' Google sign-in entry point (com.google.android.gms.auth.api.signin).
 * The sign-in screen is absent: the host opens it with startActivityForResult and its answer comes
 * back as the result intent, whose extras (the keys below) carry the account the user chose.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    // Extras of the sign-in screen's result intent.
    public static final String EXTRA_ID = "googleSignIn.id";
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_NAME = "googleSignIn.name";
    public static final String EXTRA_PHOTO_URL = "googleSignIn.photoUrl";
    public static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";
    public static final String EXTRA_STATUS_CODE = "googleSignIn.statusCode";
    // Extras of the sign-in intent: the options the app requested.
    public static final String EXTRA_REQUEST_EMAIL = "googleSignIn.requestEmail";
    public static final String EXTRA_SERVER_CLIENT_ID = "googleSignIn.serverClientId";
    static final String SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sLastAccount;
    static GoogleSignInOptions sPendingOptions; // options of the last sign-in screen opened

    private GoogleSignIn() {}

    /**
     * The account is only held in memory, so this is null after a restart, unlike Play Services,
     * which keeps the last signed-in account.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
            return Tasks.forException(new ApiException(new Status(code)));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        // The id token is given only when the sign-in request asked for one.
        boolean wantsToken = sPendingOptions != null && sPendingOptions.serverClientId != null;
        sLastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_NAME), photo == null ? null : Uri.parse(photo),
                wantsToken ? data.getStringExtra(EXTRA_ID_TOKEN) : null);
        return Tasks.forResult(sLastAccount);
    }

    static void signOut() {
        sLastAccount = null;
    }
}
