/*
 * Records every native callback the bridges make during a test by shadowing each callback method
 * with one that appends {name, args...} to a shared static list; tests then read it through
 * calls(name) or last(name). The list belongs to one application: each record or read first
 * compares the current Robolectric application with the one seen last and clears the list when it
 * has changed, so an earlier test's records never show up. record and calls are synchronized, and
 * each runs the reset under that lock.
 */
package org.cocos2dx.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brisarex.NetworkCheck;
import org.brisarex.playreview.PlayReview;
import org.brisarex.referrerclient.ReferrerClient;
import org.brisarex.sdk.BranchAnalytics;
import org.brisarex.sdk.FacebookSdk;
import org.brisarex.sdk.GoogleAnalytics;
import org.brisarex.sdk.GoogleMessaging;
import org.brisarex.sdk.GoogleSdk;
import org.cocos2dx.lua.GlobalApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The game's native side for tests and the start example: shadows of the bridges' native
 * callbacks (registered in robolectric.properties) that record each call as {"Class.method", args...}.
 * The records are those of the running test's application.
 */
public final class Native {
    /**
     * Every recorded call, oldest first, with the name at index 0.
     */
    private static final List<Object[]> CALLS = new ArrayList<>();
    /**
     * Compared by identity only; it is null before the first record or read, so that first one
     * always clears the list.
     */
    private static Object application;
    static boolean print;

    private static void forOtherTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            CALLS.clear();
        }
    }

    /**
     * Stores the name followed by the args: record("netWordkChange", 1, -95.0, 0) stores
     * {"netWordkChange", 1, -95.0, 0}.
     */
    static synchronized void record(String name, Object... args) {
        forOtherTest();
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        CALLS.add(call);
        if (print) {
            System.out.println("native " + Arrays.toString(call));
        }
    }

    /** The arguments of each call of name, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        forOtherTest();
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : CALLS) {
            if (call[0].equals(name)) {
                // The name is dropped and a copy is returned, so callers cannot alter the stored
                // record.
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    /** The first argument of the last call of name, or null when there was none. */
    public static Object last(String name) {
        List<Object[]> found = calls(name);
        // A call recorded without arguments, such as onReferrerDisconnect, yields an empty array
        // and [0] throws; use calls for those.
        return found.isEmpty() ? null : found.get(found.size() - 1)[0];
    }

    @Implements(GlobalApplication.class)
    public static class OfGlobalApplication extends ShadowApplication {
        @Implementation
        protected static void getGoogleAdIdCallback(String id) {
            record("getGoogleAdIdCallback", id);
        }

        @Implementation
        protected static void onAttributionChangedCallBack(String attribution) {
            record("onAttributionChangedCallBack", attribution);
        }
    }

    @Implements(NetworkCheck.class)
    public static class OfNetworkCheck {
        /**
         * Records under "netWordkChange", the spelling DeviceTest's NET looks up.
         */
        @Implementation
        protected static void netWordkChange(int netType, double data, int changeType) {
            record("netWordkChange", netType, data, changeType);
        }
    }

    @Implements(PlayReview.class)
    public static class OfPlayReview {
        @Implementation
        protected static void onPlayReviewStatus(int status) {
            record("onPlayReviewStatus", status);
        }
    }

    @Implements(ReferrerClient.class)
    public static class OfReferrerClient {
        @Implementation
        protected static void onReferrerConnectStatus(int status, String details) {
            record("onReferrerConnectStatus", status, details);
        }

        @Implementation
        protected static void onReferrerDisconnect() {
            record("onReferrerDisconnect");
        }
    }

    @Implements(BranchAnalytics.class)
    public static class OfBranchAnalytics {
        @Implementation
        protected static void onReferringParamsCallBack(String params) {
            record("onReferringParamsCallBack", params);
        }
    }

    @Implements(GoogleAnalytics.class)
    public static class OfGoogleAnalytics {
        @Implementation
        protected static void getAdvertiserIDCallBack(String id) {
            record("getAdvertiserIDCallBack", id);
        }
    }

    @Implements(GoogleMessaging.class)
    public static class OfGoogleMessaging {
        @Implementation
        protected static void saveMessagingToken(String token) {
            record("saveMessagingToken", token);
        }

        @Implementation
        protected static void onReceive(String data) {
            record("onReceive", data);
        }
    }

    @Implements(FacebookSdk.class)
    public static class OfFacebookSdk {
        /**
         * Prefixed with the class name because GoogleSdk's shadow has methods of the same names;
         * lookups must use names such as "FacebookSdk.loginCallBack".
         */
        @Implementation
        protected static void loginCallBack(String json) {
            record("FacebookSdk.loginCallBack", json);
        }

        @Implementation
        protected static void getUserInfoCallBack(String json) {
            record("FacebookSdk.getUserInfoCallBack", json);
        }

        @Implementation
        protected static void shareCallBack(String json) {
            record("FacebookSdk.shareCallBack", json);
        }
    }

    @Implements(GoogleSdk.class)
    public static class OfGoogleSdk {
        @Implementation
        protected static void loginCallBack(String json) {
            record("GoogleSdk.loginCallBack", json);
        }

        @Implementation
        protected static void getUserInfoCallBack(String json) {
            record("GoogleSdk.getUserInfoCallBack", json);
        }

        @Implementation
        protected static void payCallBack(String json) {
            record("GoogleSdk.payCallBack", json);
        }

        @Implementation
        protected static void queryOrderCallBack(String json) {
            record("GoogleSdk.queryOrderCallBack", json);
        }

        @Implementation
        protected static void consumeOrderCallBack(String json) {
            record("GoogleSdk.consumeOrderCallBack", json);
        }
    }
}
