/*
 * Stand-in for the Adjust SDK's entry point (com.adjust.sdk.Adjust). onCreate starts a session with
 * the config: the process gets a random hex adid (made once, kept) and the session an attribution
 * (organic unless a test set one), reported to the config's listener on the main looper. Calls are
 * logged under the tag "Adjust"; nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static String adid;
    private static AdjustAttribution attribution;
    private static AdjustAttribution testAttribution;

    // Tests and the start example only: the attribution the Adjust server gives later sessions.
    public static void setTestAttribution(AdjustAttribution attribution) {
        testAttribution = attribution;
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            // The adid is made locally on the first onCreate. The Adjust SDK gets it from its
            // server, so getAdid there can return null until then.
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        AdjustAttribution a = testAttribution;
        if (a == null) {
            a = new AdjustAttribution();
            a.trackerName = "Organic";
            a.network = "Organic";
        }
        a.adid = adid;
        attribution = a;
        Log.i(TAG, "onCreate token=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel + " sendInBackground=" + config.sendInBackground
                + " externalDeviceId=" + config.externalDeviceId + " adid=" + adid);
        final OnAttributionChangedListener listener = config.attributionListener;
        final AdjustAttribution reported = a;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(reported));
        }
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "trackEvent token=" + event.eventToken + " dropped: Adjust not started");
            return;
        }
        String revenue = event.revenue == null ? ""
                : " revenue=" + event.revenue + " currency=" + event.currency;
        Log.i(TAG, "trackEvent token=" + event.eventToken + revenue
                + " externalDeviceId=" + config.externalDeviceId);
    }

    public static String getAdid() {
        return adid;
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    // Reads the id on a background thread and calls back there (null if it could not be read).
    public static void getGoogleAdId(final Context context, final OnDeviceIdsRead onDeviceIdsRead) {
        new Thread(() -> {
            String id = null;
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                Log.w(TAG, "getGoogleAdId failed: " + e);
            }
            onDeviceIdsRead.onGoogleAdIdRead(id);
        }).start();
    }
}
