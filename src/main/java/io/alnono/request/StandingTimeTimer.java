/*
 * Count-down timer whose ticks do nothing. When the time runs out, it reloads the client's install
 * id. If parameters are pending, it then reports a StandingTime action and sends the pending map
 * through getNewAdrLiveHost at the "beforethirtyfive" stage.
 */
package io.alnono.request;

import android.app.Activity;
import android.os.CountDownTimer;

public class StandingTimeTimer extends CountDownTimer {
    public final InstallClient client;
    public final Activity activity;

    public StandingTimeTimer(InstallClient client, long millisInFuture, long countDownInterval, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.client = client;
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        client.installId = client.readInstallId();
        if (client.pendingParams.size() != 0) {
            InstallClient.reportAction(client, activity, "StandingTime");
            InstallClient.getNewAdrLiveHost(client, "beforethirtyfive", client.pendingParams);
        }


    }

}
