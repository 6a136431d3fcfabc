/*
 * Connects to the Play Install Referrer service and passes the outcome to native code as the raw
 * response code plus a JSON string of referrer details, or "" when none could be read. init stores
 * the activity, and startConnect then builds the client. The client is kept in a static field so
 * getReferrerDetails and endConnection can reach it later. Each native callback is posted to the
 * GL thread through the stored activity.
 */
package org.brisarex.referrerclient;

import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LDPProtect;
import org.json.JSONObject;

@LDPProtect
public class ReferrerClient {

	private static final String TAG = "ReferrerClient";

	public static AppActivity _appactivity;
	public static InstallReferrerClient referrerClient;
	public static void init(AppActivity appactivity){
		_appactivity = appactivity;
	}
	
	public static void startConnect(){
			referrerClient = InstallReferrerClient.newBuilder(_appactivity).build();
			referrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					Log.i(TAG, "referrerClient:"+responseCode);
					// FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE skip the query and send ""; OK
					// and every other code still try getInstallReferrer, and a failure there also
					// yields "".
					switch(responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK: 
						Log.i(TAG, "onReferrerConnectStatus:"+responseCode);
						connectCallback(responseCode, getReferrerDetails());
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: 
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: 
						connectCallback(responseCode, "");
						break;
					default:
						connectCallback(responseCode, getReferrerDetails());
						break;
					}
				}
				@Override
				public void onInstallReferrerServiceDisconnected() {
					disconnectCallback();
				}
			});
	}
	
	public static void connectCallback(final int status, final String details) {
		_appactivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onReferrerConnectStatus(status, details);
			}
		});
	}
	
	public static void disconnectCallback() {
		_appactivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onReferrerDisconnect();
			}
		});
	}
	
	/**
	 * Returns "" when startConnect has not yet built a client or when getInstallReferrer throws,
	 * so the details string is never null.
	 */
	public static String getReferrerDetails() {
		if(referrerClient==null) {
			return "";
		}
		try {
			ReferrerDetails response = referrerClient.getInstallReferrer();
			return getResultJson(response);
		}catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * A null response gives "{}"; the JSON keys differ from the getter names, and both timestamps
	 * stay in seconds as returned.
	 */
	private static String getResultJson(ReferrerDetails response) {
		try {
			JSONObject jsonObj = new JSONObject();
			if (response != null) {
				String referrerUrl = response.getInstallReferrer();
				long referrerClickTime = response.getReferrerClickTimestampSeconds();
				long appInstallTime = response.getInstallBeginTimestampSeconds();
				boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
				
				jsonObj.put("referrerUrl", referrerUrl);
				jsonObj.put("referrerClickTime", referrerClickTime);
				jsonObj.put("appInstallTime", appInstallTime);
				jsonObj.put("instantExperienceLaunched", instantExperienceLaunched);
			}
			return jsonObj.toString();
		}catch (Exception e) {
			Log.e(TAG, "getResultJson error");
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Does nothing if startConnect never ran; the static client field is not cleared afterwards.
	 */
	public static void endConnection() {
		if(referrerClient!=null) {
			referrerClient.endConnection();
		}
	}
	

	

    public static native void onReferrerConnectStatus(int status, String details);
	public static native void onReferrerDisconnect();
}
