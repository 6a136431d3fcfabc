/*
 * Stand-in for the Branch SDK's Branch (io.branch.referral). A session's referring params come from
 * its link: the Uri given with withData (init) or the activity's current intent data (reInit):
 * {"~referring_link": link, "+clicked_branch_link": true, "+is_first_session": ..., each query
 * parameter}, or {"+clicked_branch_link": false, "+is_first_session": ...} with no link. The first
 * session's params are kept as the install params, each session's as the latest. The callback runs
 * on the main looper. Logged under the tag "Branch".
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final String TAG = "Branch";
    private static Branch instance;
    private String identity;
    private JSONObject firstParams;
    private JSONObject latestParams;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
            Log.i(TAG, "getAutoInstance");
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public void setIdentity(String userId) {
        identity = userId;
        Log.i(TAG, "setIdentity " + userId);
    }

    public void logout() {
        identity = null;
        Log.i(TAG, "logout");
    }

    public JSONObject getFirstReferringParams() {
        return firstParams;
    }

    public JSONObject getLatestReferringParams() {
        return latestParams;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    private synchronized JSONObject openSession(Uri link) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", link != null);
            params.put("+is_first_session", firstParams == null);
            if (link != null) {
                params.put("~referring_link", link.toString());
                if (link.isHierarchical()) {
                    for (String name : link.getQueryParameterNames()) {
                        params.put(name, link.getQueryParameter(name));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (firstParams == null) {
            firstParams = params;
        }
        latestParams = params;
        return params;
    }

    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            start("init", data);
        }

        public void reInit() {
            Intent intent = activity.getIntent();
            start("reInit", intent == null ? null : intent.getData());
        }

        private void start(String how, Uri link) {
            Branch branch = getInstance();
            final JSONObject params = branch == null ? null : branch.openSession(link);
            final BranchError error = branch == null
                    ? new BranchError("Branch is not initialized: call getAutoInstance first", -1) : null;
            Log.i(TAG, how + " " + (error == null ? params : "error " + error.getMessage()));
            final BranchReferralInitListener cb = callback;
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(() -> cb.onInitFinished(params, error));
            }
        }
    }
}
