/*
 * Listener for a retried config request that holds the client, app key, channel, install id and
 * SDK config callback. Its success handler only throws NullPointerException on a null result, and
 * its failure handler does nothing.
 */
package io.alnono.request;

import com.project.codeinstallsdk.inter.ConfigCallBack;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;

public class ConfigRetryCallback implements HttpRequest.ResponseListener<ApiResponse> {
    public final InstallClient client;
    public final String appKey;
    public final String channel;
    public final String installId;
    public final ConfigCallBack callback;

    public ConfigRetryCallback(InstallClient client, String appKey, String channel, String installId, ConfigCallBack callback) {
        this.client = client;
        this.appKey = appKey;
        this.channel = channel;
        this.installId = installId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(ApiResponse result) {
        if (result == null) {
            throw new NullPointerException();
        }
    }
    @Override
    public void onFailure(int code, Exception e) {
    }
}
