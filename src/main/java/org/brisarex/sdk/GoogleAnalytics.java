/*
 * Reports analytics data from the native game layer to Firebase Analytics and reads the Play
 * services advertising ID. init must run before getFirebaseInstanceId or logEvent, because both
 * read the static FirebaseAnalytics instance that init sets. getAdvertiserID fetches the ID on a
 * background thread and hands it to the native getAdvertiserIDCallBack on the Cocos2d-x GL thread.
 * logEvent turns a JSON string into a Bundle on that same GL thread before sending it as an event.
 */
package org.brisarex.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.LDPProtect;
import org.json.JSONException;
import org.json.JSONObject;

@LDPProtect
public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static FirebaseAnalytics mFirebaseAnalytics;
    public static Context context = null;

    /**
     * Stores the shared FirebaseAnalytics instance; until this runs the field is null, so
     * getFirebaseInstanceId and logEvent fail.
     */
    public static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static String getFirebaseInstanceId() {
        return mFirebaseAnalytics.getFirebaseInstanceId();
    }

    public static void getAdvertiserID() {
        // The lookup runs on its own thread because getAdvertisingIdInfo blocks on Play services
        // and may not be called on the main thread.
        new Thread(new Runnable() {
            public void run() {
                // Stays empty if any of the three caught exceptions occurs, so the callback still
                // fires, with an empty string instead of an ID.
                String adId = "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Cocos2dxHelper.getActivity());
                    adId = adInfo.getId();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e){
                    e.printStackTrace();
                }
                // Copied into a final local so the GL-thread Runnable can capture it.
                final String finalId = adId;
                Cocos2dxHelper.runOnGLThread(new Runnable(){
                        public void run() {
                            getAdvertiserIDCallBack(finalId);
                        }
                });
            }
        }).start();
    }

    /**
     * Implemented in native code; it receives the ID, or an empty string on failure, on the GL
     * thread.
     */
    public static native void getAdvertiserIDCallBack(String idStr);

    public static void logEvent(final String strEventName, final String strEventJson) {
        Log.i(TAG, strEventName + ": " + strEventJson);
        // Parsing and sending happen on the GL thread; a malformed JSON string is only printed and
        // no event is logged.
        Cocos2dxHelper.runOnGLThread(new Runnable(){
            public void run() {
                try {
                    JSONObject strEvent = new JSONObject(strEventJson);
                    Bundle pEventBundle = new Bundle();

                    Iterator<String> strKeys = strEvent.keys();
                    while (strKeys.hasNext()) {
                        String k = strKeys.next();
                        Object v = strEvent.get(k);
                        // Only four value types are copied, so nested objects, arrays, nulls and
                        // numbers parsed as Long are dropped: for
                        // {"level":3,"score":1.5,"vip":true,"big":5000000000} the bundle holds
                        // level, score and vip but not big.
                        if (v instanceof Integer) {
                            pEventBundle.putInt(k, (Integer)v);
                        } else if (v instanceof String) {
                            pEventBundle.putString(k, (String)v);
                        } else if (v instanceof Double) {
                            pEventBundle.putDouble(k, (Double)v);
                        } else if (v instanceof Boolean) {
                            pEventBundle.putBoolean(k, (Boolean)v);
                        }
                    }
                    Log.i(TAG, strEventName + ": " + pEventBundle);
                    mFirebaseAnalytics.logEvent(strEventName, pEventBundle);
                } catch (JSONException pJSONException) {
                    pJSONException.printStackTrace();
                }
            }
        });

    }
}
