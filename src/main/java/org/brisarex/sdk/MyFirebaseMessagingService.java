/*
 * Receives Firebase Cloud Messaging events for the app and hands them to native code. Data
 * payloads are converted to a JSON object and passed to GoogleMessaging.onReceive on the GL
 * thread. Notification payloads are only logged, and refreshed tokens go to the native
 * saveMessagingToken.
 */
package org.brisarex.sdk;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.LDPProtect;
import org.json.JSONObject;

@LDPProtect
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // A message with an empty data map sends nothing to native code; the map holds string
            // pairs, so the JSON holds only string values.
            Cocos2dxHelper.runOnGLThread(new Runnable(){
                @Override
                public void run() {
                    JSONObject msgObj = new JSONObject(remoteMessage.getData());
                    Log.d(TAG, "data: " + msgObj.toString());
                    GoogleMessaging.onReceive(msgObj.toString());
                }
            });
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // Each new token is passed straight to native code through
        // GoogleMessaging.saveMessagingToken.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        GoogleMessaging.saveMessagingToken(token);
    }
}
