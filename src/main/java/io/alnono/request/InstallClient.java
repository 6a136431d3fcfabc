/*
 * Holds one SDK session's state and sends its signed requests. Every request map gets a token from
 * createToken: an MD5 over its values in insertion order plus the app key. Values must therefore
 * be put before the token and in a fixed order. onInitialized persists the install id, answers the
 * callbacks queued by getInstall, fills pendingParams and starts the standing-time timer.
 * reportAction and getNewAdrLiveHost post through HttpRequest to API_URL, and the two cache
 * methods keep a flat string map as JSON text in SharedPreferences.
 */
package io.alnono.request;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.project.codeinstallsdk.inter.ReceiptCallBack;
import com.project.codeinstallsdk.model.Transfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;
import io.alnono.model.ApiResult;
import io.alnono.util.RequestParams;

/** One launch of the install SDK: its app key, install id, and the reports it sends. */
public class InstallClient {
    public static final String SDK_VERSION = "1.6.5";
    /**
     * Starts with the default server, so HttpRequest rewrites it to the configured serverUrl on
     * every send.
     */
    public static final String API_URL = HttpRequest.DEFAULT_SERVER + "/dis/download_api";
    public static final String PREFS = "AlnoNoSDK";
    /** How long after a successful init the standing time is reported ("beforethirtyfive"). */
    public static final long STANDING_TIME_MS = 30000;

    /**
     * The application context, used for preferences; activity is kept separately for page names
     * and the timer.
     */
    public Context context;
    public String installId;
    public String apiVersion = "1";
    /** This launch's lively record, sent when the standing-time timer ends. */
    public LinkedHashMap<String, String> pendingParams = new LinkedHashMap<>();

    public final Activity activity;
    public final String appKey;
    /**
     * Fixed when the client is built, i.e. at init; sent as launch_time in milliseconds since the
     * epoch.
     */
    public final long launchTime = System.currentTimeMillis();
    /** The init answer's channel and bound data; set before onInitialized. */
    public Transfer install;
    public boolean initialized;
    public final List<ReceiptCallBack> waiting = new ArrayList<>();

    public InstallClient(Activity activity, String appKey) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.appKey = appKey;
    }

    /** MD5 hex of the values put so far, in order, followed by the app key. */
    public String createToken(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (String v : params.values()) {
            sb.append(v == null ? "" : v);
        }
        return md5(sb.append(appKey).toString());
    }

    public String readInstallId() {
        // Null when no id is stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("install_id", null);
    }

    public static void onInitialized(InstallClient client) {
        // apply writes in the background; a null installId removes the key, as putString with null
        // does.
        client.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("install_id", client.installId).apply();
        // Set before the queue is answered, so a callback that calls getInstall is answered
        // directly instead of being added to a list that is cleared right after.
        client.initialized = true;
        // Iterates a copy so a callback that touches waiting doesn't break the loop.
        for (ReceiptCallBack callback : new ArrayList<>(client.waiting)) {
            callback.onResponse(client.install);
        }
        client.waiting.clear();
        client.pendingParams.put("launch_time", String.valueOf(client.launchTime));
        client.pendingParams.put("install_id", client.installId);
        client.pendingParams.put("channel", client.install == null ? "" : client.install.getChannelNo());
        // 30000 ms / 1000 gives "30".
        client.pendingParams.put("standing_time", String.valueOf(STANDING_TIME_MS / 1000));
        // Built with 30000 ms and a 1000 ms step, and started only after pendingParams is
        // complete.
        new StandingTimeTimer(client, STANDING_TIME_MS, 1000, client.activity).start();
    }

    public static LinkedHashMap<String, String> getCachedRequestParams(InstallClient client, Context context, String prefsName, String key) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String saved = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        // A missing entry yields an empty map.
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, json.getString(k));
                }
            } catch (JSONException e) {
                // One bad value discards the entries read so far, so callers get all or nothing.
                params.clear();
            }
        }
        return params;
    }

    public static void saveRequestParams(InstallClient client, Context context, String prefsName, String key, LinkedHashMap<?, ?> params) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                // Keys and values pass through String.valueOf, so a null value is saved as the
                // text "null".
                json.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, json.toString()).apply();
    }

    public static void reportAction(InstallClient client, Activity activity, String action) {
        Map<String, String> params = RequestParams.create();
        params.put("action", action);
        params.put("app_key", client.appKey);
        // A null installId is hashed as empty and sent as empty.
        params.put("install_id", client.installId);
        // page is the activity's class name, e.g. "org.cocos2dx.lua.AppActivity".
        params.put("page", activity == null ? "" : activity.getClass().getName());
        params.put("time", String.valueOf(System.currentTimeMillis()));
        params.put("sdk_version_no", SDK_VERSION);
        params.put("api_version_no", client.apiVersion);
        params.put("token", client.createToken(params));
        HttpRequest.send("POST", API_URL, params, ApiResponse.class, new SilentCallback(client, action));
    }

    public static void getNewAdrLiveHost(InstallClient client, String stage, LinkedHashMap<?, ?> params) {
        Map<String, String> request = RequestParams.create();
        request.put("action", "lively_info");
        request.put("app_key", client.appKey);
        request.put("install_id", client.installId);
        request.put("stage", stage);
        request.put("sdk_version_no", SDK_VERSION);
        request.put("api_version_no", client.apiVersion);
        // Putting a key that request already holds, such as install_id from pendingParams,
        // replaces its value but keeps its first position, and that order is what the token
        // hashes. Here String.valueOf turns a null value into "null".
        for (Map.Entry<?, ?> e : params.entrySet()) {
            request.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        // Put after the extra params so they are signed too.
        request.put("token", client.createToken(request));
        HttpRequest.send("POST", API_URL, request, ApiResult.class,
                new LivelyInfoCallback(client, params, stage, client.appKey, client.installId));
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formats each signed byte as two lowercase hex digits, e.g. -1 as "ff", giving 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
