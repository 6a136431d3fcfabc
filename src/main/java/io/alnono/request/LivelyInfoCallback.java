/*
 * Handles the reply to an activity report whose parameters sit in a shared map. Success clears
 * that map. A timeout or a 503/504 failure requests a temporary domain and passes the map to
 * LivelyRetryCallback. Any other failure saves the map under SendingFailure for the "thirtyfive"
 * and "beforethirtyfive" stages and drops it for other stages.
 */
package io.alnono.request;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;
import io.alnono.model.ApiResult;
import io.alnono.util.RequestParams;

public class LivelyInfoCallback implements HttpRequest.ResponseListener<ApiResult> {
    public final InstallClient client;
    /**
     * Stored as the caller's reference, so clearing or merging here changes the caller's map too.
     */
    public final LinkedHashMap params;
    public final String stage;
    public final String appKey;
    public final String installId;

    public LivelyInfoCallback(InstallClient client, LinkedHashMap params, String stage, String appKey, String installId) {
        this.client = client;
        this.params = params;
        this.stage = stage;
        this.appKey = appKey;
        this.installId = installId;
    }

    @Override
    public void onSuccess(ApiResult result) {
        Log.e("livelyInfo","onSuccess: ");
        // Clearing the shared map marks its data as sent, so it is not saved or resent.
        params.clear();
    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("livelyInfo","onFaileure: ");
        if (e.getMessage().equals("timeout")||e.getMessage().equals("504")||e.getMessage().equals("503")||code==504||code==503) {
            // server unavailable: ask for a temporary domain
            Map<String, String> baseParams = RequestParams.create();
            baseParams.put("action", "get_tmp_domain");
            baseParams.put("app_key", appKey);
            baseParams.put("sdk_version_no", InstallClient.SDK_VERSION);
            baseParams.put("api_version_no", client.apiVersion);
            baseParams.put("token", client.createToken(baseParams));
            LivelyRetryCallback retryListener = new LivelyRetryCallback(client, stage, client.installId, installId, params);
            HttpRequest.send("POST", InstallClient.API_URL, baseParams, ApiResponse.class, retryListener);
        }else {

            switch (stage) {
                case "thirtyfive":
                    // Earlier saved failures are merged into params, so one saved record carries
                    // all unsent data; keys repeated in params keep their current values.
                    LinkedHashMap sendingFailure = InstallClient.getCachedRequestParams(client, client.context, "SendingFailure", "recordSendingFailure");
                    // Example: a saved {a:1,b:2} and params {b:3} leave both maps holding a:1 and
                    // b:3 after these two putAll calls.
                    if (!sendingFailure.isEmpty()) {
                        sendingFailure.putAll(params);
                        params.putAll(sendingFailure);
                    }
                    break;
                // This stage saves params without merging in the earlier saved record.
                case "beforethirtyfive":
                    break;
                // Other stages save nothing, so their failed data is not kept for a later send.
                default:
                    return;
            }
            InstallClient.saveRequestParams(client, client.context, "SendingFailure", "recordSendingFailure", params);
        }
    }
}
