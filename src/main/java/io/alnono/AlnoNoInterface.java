/*
 * Bridges Lua script code in a Cocos2d-x game to the CodeInstall SDK. init must run first, because
 * it stores the activity that every other method uses to reach the UI and GL threads. SDK replies
 * with install or wake-up data are packed as JSON holding a channel code and bound data, then
 * handed to Lua on the GL thread. A wake-up reply that arrives before Lua has registered its
 * handler is parked in a static holder. It is delivered, then cleared, when registerWakeupCallback
 * runs. All state is static, so the class serves one activity at a time.
 */
package io.alnono;

import android.util.Log;

import com.project.codeinstallsdk.CodeInstall;
import com.project.codeinstallsdk.inter.ReceiptCallBack;
import com.project.codeinstallsdk.model.Transfer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AlnoNoInterface {
    public static Cocos2dxActivity _cocos2dxActivity;

    /**
     * Holds the JSON of at most one wake-up that came before a Lua handler was registered; a later
     * early wake-up overwrites it.
     */
    private static String _wakeupDataHolder;
    /**
     * -1 means no Lua handler is registered; checkWakeup tests this value to choose between
     * holding the data and delivering it.
     */
    private static int _wakeUpLuaFunc = -1;

    private final static String TAG = "AlnonoInterface";

    /**
     * JSON keys for the channel code and the bound data in every payload sent to Lua.
     */
    private static String _channelNo = "channelCode";
    private static String _bindData = "bindData";


    public static void init(Cocos2dxActivity activity) {
        Log.d(TAG, "init AlnonoInterface");
        _cocos2dxActivity = activity;
        CodeInstall.init(_cocos2dxActivity);
    }

    /**
     * Stores the Lua handler id and flushes any held wake-up to it. The flush is posted to the GL
     * thread because Lua is called there.
     */
    public static void registerWakeupCallback(int wakeupLuaFunc) {
        Log.d(TAG, "registerWakeupCallback");
        _wakeUpLuaFunc = wakeupLuaFunc;

        if (null != _wakeupDataHolder) {
            Log.d(TAG, "_wakeupDataHolder = " + _wakeupDataHolder);

            _cocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The static fields are read when the task runs, not when it was posted, and
                    // the holder is cleared only after the Lua call.
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_wakeUpLuaFunc, _wakeupDataHolder);

                    _wakeupDataHolder = null;
                }
            });
        }
    }

    /**
     * Asks the SDK for install data from the UI thread and passes the JSON to luaFunc on the GL
     * thread. luaFunc is released after use, so each call needs its own Lua function reference.
     */
    public static void getInstall(final int luaFunc) {
        _cocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getInstall");
                CodeInstall.getInstall(new ReceiptCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        // With no bound data Lua is not called, but luaFunc is still released.
                        if (transfer.getPbData() != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put(_channelNo, transfer.getChannelNo());
                                json.put(_bindData, transfer.getPbData());
                                // For channel "c1" and data "x" the string is
                                // {"channelCode":"c1","bindData":"x"}.
                                final String wakeupData = json.toString();


                                Log.d(TAG, "wakeupData = " + wakeupData);

                                _cocos2dxActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, wakeupData);

                                        // Released in the same GL task, after the call, so the
                                        // reference stays valid while Lua runs.
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                                    }
                                });

                            } catch (JSONException e) {
                                Log.i("checkWakeup", "json is filed");
                            }
                        } else {
                            _cocos2dxActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads wake-up data from the activity's current intent, and replies without bound data are
     * dropped. Unlike getInstall, it keeps the registered handler instead of releasing it, so the
     * handler can receive later wake-ups.
     */
    public static void checkWakeup() {
        CodeInstall.getWakeUp(_cocos2dxActivity.getIntent(), new ReceiptCallBack() {
            @Override
            public void onResponse(Transfer transfer) {
                Log.i("demo", "唤醒参数-" + transfer.getChannelNo() + "::" + transfer.getPbData());
                if (transfer.getPbData() != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put(_channelNo, transfer.getChannelNo());
                        json.put(_bindData, transfer.getPbData());
                        final String wakeupData = json.toString();

                        // Lua may not have registered yet when the app is woken; holding the
                        // payload lets registerWakeupCallback deliver it later.
                        if (-1 == _wakeUpLuaFunc) {
                            Log.d(TAG, "wakeupCallback not register , wakeupData = " + wakeupData);
                            _wakeupDataHolder = wakeupData;
                        } else {
                            Log.d(TAG, "wakeupData = " + wakeupData);
                            _cocos2dxActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_wakeUpLuaFunc, wakeupData);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        Log.i("checkWakeup", "json is filed");
                    }
                }
            }
        });
    }

    /**
     * Posts the SDK's register report to the UI thread.
     */
    public static void reportRegister() {
        _cocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CodeInstall.register();
            }
        });
    }
}
