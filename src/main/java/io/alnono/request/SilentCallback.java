/*
 * Response listener for requests whose outcome is not acted on: it ignores a failure, and a
 * success only throws NullPointerException if the result is null. label is stored but not read
 * here.
 */
package io.alnono.request;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;

public class SilentCallback implements HttpRequest.ResponseListener<ApiResponse> {
    public final InstallClient client;
    public final String label;

    public SilentCallback(InstallClient client, String label) {
        this.client = client;
        this.label = label;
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
