/*
 * Listener for the temporary-domain reply after a failed activity report. It holds the client, the
 * report's parameter map and identifying strings, but its success handler only throws
 * NullPointerException on a null result and its failure handler does nothing.
 */
package io.alnono.request;

import java.util.LinkedHashMap;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;

public class LivelyRetryCallback implements HttpRequest.ResponseListener<ApiResponse> {
    public final InstallClient client;
    public final String domain;
    public final String appKey;
    public final String installId;
    public final LinkedHashMap params;

    public LivelyRetryCallback(InstallClient client, String domain, String appKey, String installId, LinkedHashMap params) {
        this.client = client;
        this.domain = domain;
        this.appKey = appKey;
        this.installId = installId;
        this.params = params;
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
