/*
 * Handles the reply to the SDK's init request. A code-0 reply with a real install id stores that
 * id on the client and then calls InstallClient.onInitialized, in that order so the id is set when
 * that hook runs. Any other reply leaves the client untouched. On a timeout or a 503/504 failure,
 * it requests a temporary domain from the API URL, signs the parameters with the client's token,
 * and hands the reply to NewAdrInitCallback.
 */
package io.alnono.request;

import android.util.Log;

import com.project.codeinstallsdk.model.ConfigInfo;

import java.util.Map;

import io.alnono.http.HttpRequest;
import io.alnono.model.ApiResponse;
import io.alnono.util.RequestParams;

public class InitCallback implements HttpRequest.ResponseListener<ConfigInfo> {
    public final InstallClient client;
    public final String domain;
    public final String appKey;
    public final String channel;

    public InitCallback(InstallClient client, String domain, String appKey, String channel) {
        this.client = client;
        this.domain = domain;
        this.appKey = appKey;
        this.channel = channel;
    }

    @Override
    public void onSuccess(ConfigInfo result) {
        // A nonzero code ends here, with no logging and no retry.
        if (result.getCode() == 0) {
            if (result.getData() != null && result.getData().getInstallId() != null) {
                String installId = result.getData().getInstallId();
                // An error marker is no install id: the client stays uninitialized.
                switch (installId) {
                    case "param_error_no_install_id":
                        return;
                    case "appinfo_error_no_install_id":
                        return;
                    case "appkey_error_no_install_id":
                        return;
                    case "unintegrate_error_no_install_id":
                        Log.e("AlnoNoSDK", "CodeInstall未集成sdk（客户端已经集成，后台未上传已集成的包）");
                        return;
                }
            } else {
                // Without data or an install id there is nothing to store: the client stays
                // uninitialized.
                return;
            }
            Log.e("AlnoNoSDK", "in ");
            // Reached only for a code-0 reply whose install id matched none of the four error
            // markers above.
            client.installId = result.getData().getInstallId();
            InstallClient.onInitialized(client);
        }

    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("AlnoNoSDK", "init error ::" + code + "::" + e.getMessage());
        // Checks both the exception message and the status code, so a 503 reported as code 503 or
        // as the message "503" takes the retry path; any other failure is only logged.
        if (e.getMessage().equals("timeout")||e.getMessage().equals("504")||e.getMessage().equals("503")||code==504||code==503) {
            // server unavailable: ask for a temporary domain
            Map<String, String> baseParams = RequestParams.create();
            baseParams.put("action", "get_tmp_domain");
            baseParams.put("app_key", appKey);
            baseParams.put("sdk_version_no", InstallClient.SDK_VERSION);
            baseParams.put("api_version_no", client.apiVersion);
            // The token is computed from the map as it stands here, so it is added after the other
            // four keys.
            baseParams.put("token", client.createToken(baseParams));
            HttpRequest.ResponseListener<ApiResponse> retryListener = new NewAdrInitCallback(client,domain, appKey, client.installId, channel);
            HttpRequest.send("POST", InstallClient.API_URL, baseParams, ApiResponse.class, retryListener);
            Log.e("requestNewAdrInit","onFaileure: ");
        }
    }
}
