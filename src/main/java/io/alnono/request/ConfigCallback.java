/*
 * Response listener that keeps the client, app key, channel and SDK config callback for a config
 * request. On success it throws NullPointerException only when the result is null, and it ignores
 * a failure.
 */
package io.alnono.request;

import com.project.codeinstallsdk.inter.ConfigCallBack;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;

public class ConfigCallback implements HttpRequest.ResponseListener<ApiResponse> {
    public final InstallClient client;
    public final String appKey;
    public final String channel;
    public final ConfigCallBack callback;

    public ConfigCallback(InstallClient client, String appKey, String channel, ConfigCallBack callback) {
        this.client = client;
        this.appKey = appKey;
        this.channel = channel;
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
