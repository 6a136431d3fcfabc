/*
 * Connects Firebase Cloud Messaging to the native game layer. getIntentData exposes the launch
 * intent's extras as JSON, and getToken fetches the registration token and passes it to the native
 * saveMessagingToken on the GL thread. onReceive carries incoming data messages from
 * MyFirebaseMessagingService. init must store the activity before getIntentData is called, since
 * the intent is read from that field.
 */
package org.brisarex.sdk;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMessaging {
    private static final String TAG = "GoogleMessaging";
    protected static AppActivity _appActivity;

    public static void init(AppActivity activity)
    {
        _appActivity = activity;
    }

    /**
     * Each extra is stored in its string form, so an int extra id=5 becomes {"id":"5"}; with no
     * extras at all the result is "{}".
     */
    public static String getIntentData(){
        Bundle bundle = _appActivity.getIntent().getExtras();
        JSONObject jsonStr = new JSONObject();
        if(bundle != null){
            Set<String> keys = bundle.keySet();

            Log.i("getIntentData", "call");
            for (String key :keys){
                Log.d(" getIntentData KEY",key);
                // A key mapped to null gives a null value, which put leaves out of the JSON.
                String value = Objects.toString(bundle.get(key), null);
                if(value != null)
                    Log.d(" getIntentData VALUE",value);
                try{
                    jsonStr.put(key, value);
                }catch(JSONException e){}
            }
        }
        Log.i("getIntentData", jsonStr.toString());
        return jsonStr.toString();
    }

    public static void getToken() {
        try{
            FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed token request ends here without any native callback.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    final String token = task.getResult();
                    String msg = "token:" + token;
                    Log.i("Messaging", msg);
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            saveMessagingToken(token);
                        }
                    });
                }
            });
        }catch (Exception e)
        {

        }
    }

    public static native void saveMessagingToken(String token);

    /**
     * Native receiver for data-message payloads, which MyFirebaseMessagingService serializes as a
     * JSON object of string pairs.
     */
    public static native void onReceive(String messageData);

}
