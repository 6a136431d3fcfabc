/*
 * Sets up Branch when the application is created, and sets up Adjust tracking when native code
 * calls initAdjust. initAdjust builds a production AdjustConfig, hooks attribution changes, starts
 * the SDK and registers a lifecycle tracker that forwards activity resume and pause to Adjust. It
 * then requests the advertising ID. Results reach native code through two native callbacks posted
 * to the GL thread, with attribution passed as a JSON string. The static application and config
 * fields are shared state: initAdjust does nothing before onCreate has run, and
 * setExternalDeviceId needs initAdjust to have run first.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

import io.branch.referral.Branch;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class GlobalApplication extends Application {

    static String TAG = "Adjust";

    /**
     * Set in onCreate; initAdjust and getGoogleAdId both pass it to Adjust.
     */
    private static GlobalApplication application;
    /**
     * Null until initAdjust runs.
     */
    private static AdjustConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        initBranch();
    }

    private void initBranch() {
        Branch.getAutoInstance(application);
    }

    public static void initAdjust(String appToken, int logLevel) {
        if (application == null) {
            return;
        }

        // The environment is always production, whatever the caller passes.
        GlobalApplication.config = new AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        GlobalApplication.config.setLogLevel(getLogLevel(logLevel));
        // Lets the SDK send tracking data while the app is in the background.
        GlobalApplication.config.setSendInBackground(true);
        GlobalApplication.config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // Posted to the GL thread. The native callback gets attribution freshly read
                // through getAttribution rather than the listener's argument.
                Cocos2dxHelper.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalApplication.onAttributionChangedCallBack(GlobalApplication.getAttribution());
                    }
                });
            }
        });
        Adjust.onCreate(config);
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // The game's native code calls this while its activity is in front, whose resume the
        // tracker has missed.
        Adjust.onResume();

        GlobalApplication.getGoogleAdId();

    }

    /**
     * Maps an Android log priority to the Adjust level whose getAndroidLogLevel equals it,
     * checking levels in the order shown. A value that matches none of them gives INFO.
     */
    private static LogLevel getLogLevel(int type) {
        if (type == LogLevel.VERBOSE.getAndroidLogLevel()) {
            return LogLevel.VERBOSE;
        }
        if (type == LogLevel.DEBUG.getAndroidLogLevel()) {
            return LogLevel.DEBUG;
        }
        if (type == LogLevel.INFO.getAndroidLogLevel()) {
            return LogLevel.INFO;
        }
        if (type == LogLevel.WARN.getAndroidLogLevel()) {
            return LogLevel.WARN;
        }
        if (type == LogLevel.ERROR.getAndroidLogLevel()) {
            return LogLevel.ERROR;
        }
        if (type == LogLevel.ASSERT.getAndroidLogLevel()) {
            return LogLevel.ASSERT;
        }
        if (type == LogLevel.SUPRESS.getAndroidLogLevel()) {
            return LogLevel.SUPRESS;
        }
        return LogLevel.INFO;
    }


    public static void getGoogleAdId() {
        // The ID arrives asynchronously and is handed to native code on the GL thread.
        Adjust.getGoogleAdId(application, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdID) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        getGoogleAdIdCallback(googleAdID);
                    }
                });
            }
        });
    }


    public static void setExternalDeviceId(String externalDeviceId) {
        // Needs initAdjust to have run, since config is null until then.
        GlobalApplication.config.setExternalDeviceId(externalDeviceId);
    }


    public static void logEvent(String eventToken, String revenue) {
        // Runs LogEventTask on the GL thread with the event token and the revenue string.
        Cocos2dxHelper.runOnGLThread(new LogEventTask(eventToken, revenue));
    }

    public static String getAdid() {
        return Adjust.getAdid();
    }

    public static String getAttribution() {
        AdjustAttribution attribution = Adjust.getAttribution();
        return getAttributionJsonStr(attribution);
    }

    /**
     * Each field is put as given; org.json's put with a null value removes the key, so absent
     * fields are missing from the string rather than null. A null attribution throws inside the
     * try and yields "{}".
     */
    static String getAttributionJsonStr(AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        try {
            json.put("trackerToken", attribution.trackerToken);
            json.put("trackerName", attribution.trackerName);
            json.put("network", attribution.network);
            json.put("campaign", attribution.campaign);
            json.put("adgroup", attribution.adgroup);
            json.put("creative", attribution.creative);
            json.put("clickLabel", attribution.clickLabel);
            json.put("adid", attribution.adid);

            json.put("costType", attribution.costType);
            json.put("costAmount", attribution.costAmount);
            json.put("costCurrency", attribution.costCurrency);

        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * The callback method implemented in c.
     */
    public static native void getGoogleAdIdCallback(String googleAdID);

    /**
     * The callback method implemented in c.
     */
    public static native void onAttributionChangedCallBack(String attrstr);


    /**
     * Only the resume and pause callbacks act, forwarding each activity's foreground state to
     * Adjust.
     */
    private static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
