/*
 * Starts the install SDK against its server and hands install and wakeup parameters to the app.
 * init reads the app key and server from the manifest meta-data, builds one InstallClient kept in
 * a static field, and posts a signed init request. The answer's channel and bound data are stored
 * on that client before InitCallback sees it. getInstall and register need init to have run first;
 * before it, they only log a warning. getWakeUp needs no init and reads only the intent it is
 * given.
 */
package com.project.codeinstallsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.project.codeinstallsdk.inter.ReceiptCallBack;
import com.project.codeinstallsdk.model.ConfigInfo;
import com.project.codeinstallsdk.model.Transfer;

import java.util.Map;

import io.alnono.http.HttpRequest;
import io.alnono.request.InitCallback;
import io.alnono.request.InstallClient;
import io.alnono.util.RequestParams;

/** The install SDK's entry: init with the server, the install's params, wakeup params, register report. */
public class CodeInstall {
    private static final String TAG = "CodeInstall";
    /**
     * The client from the latest init; a second init replaces it, while a request still in flight
     * keeps the client it captured.
     */
    private static InstallClient client;

    public static void init(Activity activity) {
        String appKey = metaData(activity, "io.alnono.APP_KEY", "");
        String server = metaData(activity, "io.alnono.SERVER_URL", HttpRequest.DEFAULT_SERVER);
        HttpRequest.serverUrl = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        final InstallClient c = new InstallClient(activity, appKey);
        client = c;
        String savedId = c.readInstallId();
        // The channel is always sent empty; the channel kept for getInstall comes from the
        // server's answer instead.
        String channel = "";
        Map<String, String> params = RequestParams.create();
        params.put("action", "init");
        params.put("app_key", appKey);
        params.put("channel", channel);
        // readInstallId gives null when no id is stored, and that is sent as an empty string.
        params.put("install_id", savedId == null ? "" : savedId);
        params.put("api_version_no", c.apiVersion);
        params.put("sdk_version_no", InstallClient.SDK_VERSION);
        params.put("package_name", activity.getPackageName());
        params.put("model", Build.MODEL);
        params.put("os_version", Build.VERSION.RELEASE);
        // Must be put last, because createToken hashes the values already in the map, in order,
        // plus the app key. A value put after this line would be sent but not signed.
        params.put("token", c.createToken(params));
        Log.i(TAG, "init server=" + HttpRequest.serverUrl);
        final InitCallback callback = new InitCallback(c, HttpRequest.serverUrl, appKey, channel);
        HttpRequest.send("POST", InstallClient.API_URL, params, ConfigInfo.class, new HttpRequest.ResponseListener<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo result) {
                // Keep the install's channel and bound data for getInstall, then let InitCallback finish.
                if (result.getCode() == 0 && result.getData() != null) {
                    c.install = new Transfer(result.getData().getChannel(), result.getData().getBindData());
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int code, Exception e) {
                callback.onFailure(code, e);
            }
        });
    }

    /** Answers the install's params once init has completed (at once if it already has). */
    public static void getInstall(ReceiptCallBack callback) {
        // Without init the callback is never answered; only the warning is logged.
        if (client == null) {
            Log.w(TAG, "getInstall before init");
        } else if (client.initialized) {
            callback.onResponse(client.install);
        } else {
            // A queued callback stays here until InstallClient.onInitialized answers the queue and
            // clears it.
            client.waiting.add(callback);
        }
    }

    /** Reads the wakeup params from the intent's data URI (?channelCode=..&bindData=..). */
    public static void getWakeUp(Intent intent, ReceiptCallBack callback) {
        Uri uri = intent == null ? null : intent.getData();
        // getQueryParameter throws on opaque URIs such as "mailto:x", so only hierarchical ones
        // are read.
        if (uri == null || !uri.isHierarchical()) {
            return;
        }
        String channel = uri.getQueryParameter("channelCode");
        String bindData = uri.getQueryParameter("bindData");
        // The callback runs only when at least one parameter is present; either field of the
        // Transfer may still be null.
        if (channel != null || bindData != null) {
            callback.onResponse(new Transfer(channel, bindData));
        }
    }

    public static void register() {
        if (client == null) {
            Log.w(TAG, "register before init");
            return;
        }
        // Reloads the stored id first, so the report carries the id saved by onInitialized rather
        // than whatever the field held.
        client.installId = client.readInstallId();
        InstallClient.reportAction(client, client.activity, "register");
    }

    private static String metaData(Context context, String key, String fallback) {
        try {
            Bundle md = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = md == null ? null : md.get(key);
            // An integer value is treated as a string resource id, as from
            // android:value="@string/...". A 0 is no valid id and comes back as the text "0".
            if (value instanceof Integer && (Integer) value != 0) {
                return context.getString((Integer) value); // a resource reference
            }
            return value == null ? fallback : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }
}
