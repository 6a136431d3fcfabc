/*
 * Bridges Facebook login, sharing and app-event logging to native game code. init creates one
 * CallbackManager, and the login callback and the share dialog both register with it.
 * onActivityResult feeds activity results to that manager, which is how login and share outcomes
 * reach their callbacks. Results return to native code as JSON strings posted to the GL thread,
 * with statusCode 0 for success, 1 for cancel and 2 for error. The context from SdkBase is cast to
 * Activity and Cocos2dxActivity, so it must be a Cocos2dxActivity.
 */
package org.brisarex.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSdk extends SdkBase {
	private static final String TAG = "FacebookSdk";
    /**
     * Matched against the "shareType" field of the share JSON: 2 shares an image, 4 shares a link.
     */
    private static final int SHARE_IMAGE = 0x02;
    private static final int SHARE_WEBPAGE = 0x04;
    
    private static final int STATUS_CODE_SUCCESS = 0;
    private static final int STATUS_CODE_CANCEL = 1;
    private static final int STATUS_CODE_ERROR = 2;

	/**
	 * All four stay null until init runs.
	 */
	CallbackManager callbackManager = null;
	ShareDialog shareDialog = null;
	ProfileTracker mProfileTracker = null;
	AppEventsLogger logger = null;
	
	@Override
	public void init(Context context) {
		super.init(context);
		// Created before initAuthorize and initShare because both register their callbacks with
		// this manager.
		callbackManager = CallbackManager.Factory.create();
		initAuthorize();
		initShare();
		initLogger();
	}
	/**
	 * With a current unexpired token it reports success at once, with no UI; otherwise the login
	 * result arrives later through the callback set in initAuthorize.
	 */
	public void authorize() {
		if (hasAuthorized()) {
			callLoginCallback(STATUS_CODE_SUCCESS, AccessToken.getCurrentAccessToken(), null);
			
		} else {
			LoginManager.getInstance().logInWithReadPermissions(
					(Activity) context, Arrays.asList("public_profile","gaming_user_picture","email"));
		}
	}
	
	public void cancelAuthorize() {
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Always posts exactly one callback: status 0 with the current token and profile, or status 2
	 * with an error message.
	 */
	public void getUserInfo(){
		if (hasAuthorized())
			((Cocos2dxActivity) context).runOnGLThread(new Runnable() {

				@Override
				public void run() {
					getUserInfoCallBack(getUserInfoJson(STATUS_CODE_SUCCESS, null));
				}
			});
		else
			((Cocos2dxActivity) context).runOnGLThread(new Runnable() {

				@Override
				public void run() {
					getUserInfoCallBack(getUserInfoJson(STATUS_CODE_ERROR, "getUserInfo: not Authorized"));
				}
			});
	}
	
	/**
	 * Reads the current token and profile, not any argument, so a cancel or error result can still
	 * carry a token that is already current. Example output:
	 * {"statusCode":0,"token":…,"userid":…,"name":…,"headurl":…}, with the picture URI sized 150
	 * by 150. Returns "" if building the JSON throws.
	 */
	private String getUserInfoJson(int statusCode, String errMsg) {
		try {
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			final Profile profile = Profile.getCurrentProfile();

			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", statusCode);

			if (accessToken != null) {
				jsonObject.put("token", accessToken.getToken());
				jsonObject.put("userid", accessToken.getUserId());
			}
			
			if (profile != null) {
				jsonObject.put("name", profile.getName());
				jsonObject.put("headurl", profile.getProfilePictureUri(150, 150).toString());
			}else{
				Log.e(TAG, "profile is null");
			}

			// Only status 2 carries errMsg; a cancel sends no message.
			if(statusCode == STATUS_CODE_ERROR)
			{
				jsonObject.put("errMsg", errMsg);
			}

			return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public boolean hasAuthorized() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
		return isLoggedIn;
	}
	
	/**
	 * Logs only the user ID, never the token string.
	 */
	private void printAccountInfo(AccessToken accessToken) {
		final StringBuilder info = new StringBuilder();
		if (accessToken == null) {
			info.append("================Account Is Null===================");
		} else {
			info.append("\n\n");
			info.append("================AccessToken Info===================\n");
			info.append("userid:");
			info.append(accessToken.getUserId());
			info.append("\n");
			info.append("=====================================================");
		}
		Log.i(TAG, info.toString());
	}

	private void initAuthorize() {
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(final LoginResult loginResult) {
				// When no profile is loaded yet, the report waits for the first profile change so
				// that name and headurl can be filled in; the tracker then stops, so the callback
				// goes out once.
				if (Profile.getCurrentProfile() == null) {
					mProfileTracker = new ProfileTracker() {

						@Override
						protected void onCurrentProfileChanged(
								Profile oldProfile, Profile currentProfile) {
							mProfileTracker.stopTracking();
							callLoginCallback(STATUS_CODE_SUCCESS, loginResult.getAccessToken(), null);
						}
					};
				} else {
					callLoginCallback(STATUS_CODE_SUCCESS, loginResult.getAccessToken(), null);
				}
				
				
			}

			@Override
			public void onCancel() {
				Log.e(TAG, "login cancel");
				callLoginCallback(STATUS_CODE_CANCEL, null, null);
			}

			@Override
			public void onError(FacebookException e) {
		        Log.e(TAG, "login err:"+e.getMessage());
				callLoginCallback(STATUS_CODE_ERROR, null, e.getMessage());
                // Logging out clears the current token, so later hasAuthorized checks return
                // false.
                cancelAuthorize();
			}
		});
	}
	
	/**
	 * The token argument is used only for logging; the JSON reads the current token instead.
	 */
	private void callLoginCallback(final int statusCode, final AccessToken accessToken, final String errMsg) {
		printAccountInfo(accessToken);
        ((Cocos2dxActivity)context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                loginCallBack(getUserInfoJson(statusCode, errMsg));
            }
        });
	}
	
	private void initShare() {
		shareDialog = new ShareDialog((Activity)context);
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						callShareCallback(STATUS_CODE_SUCCESS);
					}

					@Override
					public void onCancel() {
						Log.i(TAG, "share onCancel");
						callShareCallback(STATUS_CODE_CANCEL);
					}

					@Override
					public void onError(FacebookException e) {
						Log.i(TAG, "share onError");
						Log.e(TAG, "share err:"+e.getMessage());
						callShareCallback(STATUS_CODE_ERROR);
					}
				});
	}
	
	/**
	 * If ShareDialog cannot show link content, nothing happens and no callback is sent, even for
	 * an image share. An unknown shareType also sends no callback. Parse, missing-field and I/O
	 * errors report status 2.
	 */
	public void share(final String shareJson){
		Log.i(TAG,"share:"+shareJson);
		try{
			if (ShareDialog.canShow(ShareLinkContent.class)) {

				JSONObject shareInfo = new JSONObject(shareJson);
				int shareType = shareInfo.getInt("shareType");//分享类型
				switch (shareType){
					case SHARE_IMAGE: {
						String imageurl = shareInfo.getString("imageurl");//分享图片的路径
						Bitmap bitmap = null;
						// substring(7) removes the "assets/" prefix, e.g. "assets/img/a.png" opens
						// "img/a.png" from the APK assets; any other value is read as a file path.
						if (imageurl.startsWith("assets")) {
							//IO读取assets中的图片文件的方式
							AssetManager am = context.getResources().getAssets();
							String path = imageurl.substring(7);
							Log.i(TAG, "path:" + path);
							InputStream inputStream = am.open(path);
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
						} else {
							bitmap = BitmapFactory.decodeFile(imageurl);
						}

						SharePhoto photo = new SharePhoto.Builder()// 生成图片对象
								.setBitmap(bitmap).build();
						SharePhotoContent content = new SharePhotoContent.Builder()// 生成图片内容对象
								.addPhoto(photo).build();

						shareDialog.show(content);// 显示分享的内容
					}break;
					case SHARE_WEBPAGE: {
						// Both "url" and "text" are required; getString throws when either is
						// missing, and that is reported as an error.
						ShareLinkContent content = new ShareLinkContent.Builder()// 生成网页内容对象
								.setContentUrl(Uri.parse(shareInfo.getString("url")))
								.setQuote(shareInfo.getString("text"))
								.build();

						shareDialog.show(content);// 显示分享的内容
					}break;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			callShareCallback(STATUS_CODE_ERROR);
		}
	}

	private void callShareCallback(final int statusCode) {
        ((Cocos2dxActivity)context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                shareCallBack(getShareResult(statusCode));
            }
        });
	}

	/**
	 * Produces {"statusCode":n}, or "" if building the JSON throws.
	 */
	private String getShareResult(int statusCode) {
		try {
			final JSONObject object = new JSONObject();
			object.put("statusCode", statusCode);
			return object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static native void loginCallBack(String params);
	public static native void getUserInfoCallBack(String params);
	public static native void shareCallBack(String result);
	
	private void initLogger() {
		this.logger = AppEventsLogger.newLogger(context);
	}
	
	/**
	 * Both getters use the logger from initLogger, so they need init to have run.
	 */
	public String getAnonymousAppDeviceGUID() {
		return logger.getAnonymousAppDeviceGUID(context);
	}
	
	public String getApplicationId() {
		return logger.getApplicationId();
	}
	
	public final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
	public final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	/**
	 * Queries the attribution provider for the "aid" column; returns null when no provider answers
	 * (null cursor) or when it has no rows, otherwise the first row's value.
	 */
	public String getAttributionId() {
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = { ATTRIBUTION_ID_COLUMN_NAME };
		Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection,
				null, null, null);
		if (c == null) {
			return null;
		}
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		String attributionId = c.getString(c
				.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
		c.close();

		return attributionId;
	}
	
	public void logEvent(final String eventName, final String eventValue) {
		Log.i(TAG, "eventName:" + eventName);
		Log.i(TAG, "eventValue:" + eventValue);
		// Copied to a final local so the posted runnable uses the logger that existed at call
		// time.
		final AppEventsLogger eventLogger = this.logger;
		if (eventLogger == null) {
			Log.w(TAG, "logEvent: logger is null");
			return;
		}
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only Integer, String, Double and Boolean values go into the Bundle; longs,
					// nested objects, arrays and nulls are dropped. For example
					// {"level":3,"mode":"hard"} gives int level=3 and string mode=hard. Invalid
					// JSON skips the whole event.
					JSONObject jsonObj = new JSONObject(eventValue);
					Bundle param = new Bundle();
					for (Iterator<String> iter = jsonObj.keys(); iter.hasNext();) {
						String key = iter.next();
						try {
							Object value = jsonObj.get(key);
							if (value instanceof Integer) {
								param.putInt(key, (Integer) value);
							} else if (value instanceof String) {
								param.putString(key, (String) value);
							} else if (value instanceof Double) {
								param.putDouble(key, (Double) value);
							} else if (value instanceof Boolean ) {
								param.putBoolean(key, (Boolean) value);
							}
						} catch (JSONException e) {
						}
					}
					eventLogger.logEvent(eventName, param);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Forwarded so the Facebook login and share callbacks receive their results.
    	callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
