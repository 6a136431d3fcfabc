/*
 * Receives the temporary-domain reply requested after an init timeout or a 503/504 failure. It
 * keeps the client, domain, app key, install id and channel from that init. It logs both outcomes,
 * throws NullPointerException on a null success result and takes no further action.
 */
package io.alnono.request;

import android.util.Log;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;

public class NewAdrInitCallback implements HttpRequest.ResponseListener<ApiResponse> {
    public final InstallClient client;
    public final String domain;
    public final String appKey;
    public final String installId;
    public final String channel;

    public NewAdrInitCallback(InstallClient client, String domain, String appKey, String installId, String channel) {
        this.client = client;
        this.domain = domain;
        this.appKey = appKey;
        this.installId = installId;
        this.channel = channel;
    }

    @Override
    public void onSuccess(ApiResponse result) {
        Log.e("requestNewAdrInit","onSuccess: ");
        if (result == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("requestNewAdrInit","onFaileure: "+code+"::"+e.getMessage());
    }
}
