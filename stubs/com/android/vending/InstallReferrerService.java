/*
 * Stand-in for the Play Store's install-referrer service (package com.android.vending): the binder
 * the real installreferrer client binds to. It answers the referrer it was given. The start example
 * and the tests register it with Robolectric's package manager and bindService.
 */
package com.android.vending;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {
    private final String referrer;
    private final long clickTimeSeconds;
    private final long installBeginSeconds;
    private final boolean instant;

    public InstallReferrerService(String referrer, long clickTimeSeconds, long installBeginSeconds, boolean instant) {
        this.referrer = referrer;
        this.clickTimeSeconds = clickTimeSeconds;
        this.installBeginSeconds = installBeginSeconds;
        this.instant = instant;
    }

    /** The service's one call: the referrer details of the package named in the request. */
    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickTimeSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", instant);
        return details;
    }
}
