/*
 * Sets up every bridge when the activity is created and forwards lifecycle events and results to
 * them. AlnoNoInterface is initialised before checkWakeup runs, and both SDK objects are created
 * in onCreate before onActivityResult forwards to them. Each new AppActivity replaces the static
 * SDK objects.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import io.alnono.AlnoNoInterface;
import jalvimex.talksdk.TalkInterface;

import org.brisarex.Clipboard;
import org.brisarex.NetworkCheck;
import org.brisarex.playreview.PlayReview;
import org.brisarex.referrerclient.ReferrerClient;
import org.brisarex.sdk.BranchAnalytics;
import org.brisarex.sdk.FacebookSdk;
import org.brisarex.sdk.GoogleAnalytics;
import org.brisarex.sdk.GoogleMessaging;
import org.brisarex.sdk.GoogleSdk;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: it hands itself to every bridge the native side calls, and keeps the
 * SDK objects in static fields where the native side reaches them.
 */
public class AppActivity extends Cocos2dxActivity {
    public static FacebookSdk facebookSdk;
    public static GoogleSdk googleSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Clipboard.init(this);
        NetworkCheck.init(this);
        PlayReview.init(this);
        ReferrerClient.init(this);
        TalkInterface.init(this);
        GoogleMessaging.init(this);
        BranchAnalytics.init(this);
        GoogleAnalytics.init(this);
        AlnoNoInterface.init(this);
        facebookSdk = new FacebookSdk();
        facebookSdk.init(this);
        googleSdk = new GoogleSdk();
        googleSdk.init(this);
        // Runs last, after AlnoNoInterface.init, so the launch intent is checked once every bridge
        // exists.
        AlnoNoInterface.checkWakeup();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Clipboard.onStart();
        BranchAnalytics.initBranch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's intent so getIntent() returns the new one from here on.
        setIntent(intent);
        BranchAnalytics.reInitBranch();
        AlnoNoInterface.checkWakeup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both objects get every result; any filtering by request code happens inside them.
        facebookSdk.onActivityResult(requestCode, resultCode, data);
        googleSdk.onActivityResult(requestCode, resultCode, data);
    }
}
