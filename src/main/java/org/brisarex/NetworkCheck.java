/*
 * Tracks cellular signal strength and connectivity changes and reports each one to native code
 * through netWordkChange on the GL thread. init must store the activity first. startListen then
 * gets the telephony manager, posts the PhoneListener registration to the UI thread, and registers
 * NetWorkStateReceiver for four connectivity and wifi broadcasts. Both callbacks go through
 * getNetWorkInfo, tagged STRENGTHCHANGE or NETTYPECHANGE. getNetWorkInfo classifies the current
 * link and chooses the value to send: the wifi RSSI, or the last cell dBm kept in
 * mGsmSignalStrength. cancelListen undoes both registrations; getNetType and getNetCarrieroperator
 * are separate one-shot queries.
 */
package org.brisarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LDPProtect;

@LDPProtect
public class NetworkCheck {

    /**
     * Tags passed as changeType: 0 for a signal-strength update, 1 for a connectivity broadcast.
     */
    public static final int STRENGTHCHANGE = 0;
    public static final int NETTYPECHANGE = STRENGTHCHANGE + 1;

    /**
     * Net-type codes sent to native code. getNetWorkInfo also sends 3 when wifi and mobile are
     * both connected, and that value has no constant here.
     */
    public static final int NET_TYPE_UNKNOWN = 0;
    public static final int NET_TYPE_MOBILE = NET_TYPE_UNKNOWN + 1;
    public static final int NET_TYPE_WIFI = NET_TYPE_UNKNOWN + 2;
    private static AppActivity _currentContext;
    private static final String TAG = "NETWORKCHECK";
    /**
     * Shared static state set by startListen and read by PhoneListener. mListener stays null until
     * the posted UI-thread runnable has run.
     */
    public static TelephonyManager mTelephonyManager = null;
    public static PhoneListener mListener = null;
    public static NetWorkStateReceiver mNetWorkBroadCastReciver = null;
    /**
     * Last cell dBm found by PhoneListener, sent as the data for mobile-only links. It is 0 until
     * the first signal callback.
     */
    public static double mGsmSignalStrength = 0;

    public static void cancelListen() {
        try {
            // Any exception here, such as the one unregisterReceiver throws for a receiver that is
            // not registered, is logged and leaves mListener as it was.
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
            _currentContext.unregisterReceiver(mNetWorkBroadCastReciver);
            mListener = null;
        } catch (Exception e) {
            Log.i(TAG, "cancelListen error");
            return;
        }
    }

    public static String getNetCarrieroperator() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the operator name the platform reports for the current network. Only an
            // exception maps to "UNKNOWN".
            String carrieroperator = telephonyManager.getNetworkOperatorName();

            return carrieroperator;
        } catch (Exception e) {
            Log.i(TAG, "get NetCarrieroperator error");
            return "UNKNOWN";
        }

    }

    /**
     * Returns "WIFI", "2G", "3G" or "4G", or "NA" when no active network is available. Other link
     * types, unlisted mobile subtypes and errors all give "Unknown".
     */
    public static String getNetType() {
        Log.i(TAG, "GET NETtYPE CALL");
        String netType = "Unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WIFI";
                    return netType;
                }
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {


                    int subType = info.getSubtype();
                    // Each subtype maps to a generation; for example NETWORK_TYPE_HSPAP returns
                    // "3G". Subtypes not listed, NR among them, fall out of the switch and end as
                    // "Unknown".
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            netType = "2G";
                            return netType;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            netType = "3G";
                            return netType;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = "4G";
                            return netType;
                    }
                }
            } else {
                return "NA";
            }
        } catch (Exception e) {
            Log.i(TAG, "get netType error");
        }
        return "Unknown";
    }


    /**
     * Signal callback registered by startListen. It rereads the registered cells and uses the
     * SignalStrength argument only as a fallback.
     */
    public static class PhoneListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int dbm = 0;
            try {
                if (mTelephonyManager != null) {
                    Log.i(TAG, "mTelephonyManager is not null");
                    // getAllCellInfo can return null. In that case the method returns early and
                    // nothing is reported for this update.
                    List<CellInfo> infos = mTelephonyManager.getAllCellInfo();
                    if (infos == null) {
                        Log.i(TAG, "infos is null");
                        return;
                    }

                    // Each registered cell overwrites dbm, so with several registered cells the
                    // last one in the list wins. A reading of 0 falls back to the CDMA dBm from
                    // the callback argument.
                    for (CellInfo info : infos) {
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoLte) {
                                CellSignalStrengthLte strength = ((CellInfoLte) info).getCellSignalStrength();
                                dbm = strength.getDbm();
                            } else if (info instanceof CellInfoWcdma) {
                                CellSignalStrengthWcdma strength = ((CellInfoWcdma) info).getCellSignalStrength();
                                dbm = strength.getDbm();
                            } else if (info instanceof CellInfoGsm) {
                                CellSignalStrengthGsm strength = ((CellInfoGsm) info).getCellSignalStrength();
                                dbm = strength.getDbm();
                            }
                            if (dbm == 0) {
                                super.onSignalStrengthsChanged(signalStrength);
                                dbm = signalStrength.getCdmaDbm();
                                Log.i(TAG, "dbm is 0");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // The exception is logged, and the dbm found so far, or 0, is still reported
                // below.
                e.printStackTrace();
                Log.i(TAG, "get sim info error");
            }

            mGsmSignalStrength = dbm;
            // The value is stored before getNetWorkInfo is called, because the mobile-only branch
            // reads it from mGsmSignalStrength.
            getNetWorkInfo(Cocos2dxActivity.getContext(), _currentContext.getIntent(), STRENGTHCHANGE);
        }
    }

    /**
     * Classifies the link from the wifi and mobile NetworkInfo and queues exactly one
     * netWordkChange call on the GL thread, unless an exception occurs first.
     */
    public static void getNetWorkInfo(Context context, Intent intent, final int changeType) {
        Log.i(TAG, "getNetWorkInfo call");
        ConnectivityManager connectivityManager;
        NetworkInfo wifiInfo;
        NetworkInfo mobileInfo;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A device without a mobile radio has no mobile network info: it counts as not connected.
            final boolean mobileConnected = mobileInfo != null && mobileInfo.isConnected();
            Runnable runnable;
            // both wifi and mobile connected are reported as type 3
            if (wifiInfo.isConnected() && mobileConnected) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // RSSI, in dBm, is captured on the calling thread into a final local that the
                // anonymous Runnable can read. The GL-thread call therefore sends the value taken
                // at this moment.
                final int rssi = wifiManager.getConnectionInfo().getRssi();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        netWordkChange(3, rssi, changeType);
                    }
                };
            } else if (wifiInfo.isConnected() && !mobileConnected) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                final int rssi = wifiManager.getConnectionInfo().getRssi();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        netWordkChange(NET_TYPE_WIFI, rssi, changeType);
                    }
                };
            } else if (!wifiInfo.isConnected() && mobileConnected) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // mGsmSignalStrength is read when the runnable runs on the GL thread, not
                        // when it is created, so a later signal update can show up here.
                        netWordkChange(NET_TYPE_MOBILE, mGsmSignalStrength, changeType);
                    }
                };
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Neither link is connected, so the report is NET_TYPE_UNKNOWN with 0.
                        netWordkChange(NET_TYPE_UNKNOWN, 0, changeType);
                    }
                };
            }
            // Queued rather than called directly, so native code receives every report on the GL
            // thread.
            Cocos2dxHelper.runOnGLThread(runnable);
        } catch (Exception e) {
            // Any failure, including a null wifi NetworkInfo, drops this report.
            Log.i(TAG, "get net change error");
        }
    }

    public static void init(AppActivity activity) {
        _currentContext = activity;
    }

    /**
     * Runs for each of the four actions registered in startListen, so a single wifi change can
     * produce several reports.
     */
    public static class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "NetWorkStateReceiver CALL BACK");
            getNetWorkInfo(Cocos2dxActivity.getContext(), _currentContext.getIntent(), NETTYPECHANGE);
        }
    }

    /**
     * 开始监听
     */
    public static void startListen() {
        try {
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) Cocos2dxActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            }
            Log.i(TAG, "mTelephonyManager init");
            if (mListener == null) {
                // The listener is created on the UI thread, whose looper then delivers its signal
                // callbacks.
                _currentContext.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener = new PhoneListener();
                        Log.i(TAG, "PhoneListener init");
                        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    }
                });

            }

            // The receiver object is reused, but the registration below runs on every call.
            if (mNetWorkBroadCastReciver == null) {
                mNetWorkBroadCastReciver = new NetWorkStateReceiver();
            }
            Log.i(TAG, "mNetWorkBroadCastReciver init");
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            localIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
            localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            localIntentFilter.addAction("android.net.wifi.RSSI_CHANGED");
            _currentContext.registerReceiver(mNetWorkBroadCastReciver, localIntentFilter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "startListen error");
            return;
        }
    }

    /**
     * Implemented in native code. data is the wifi RSSI or the cell dBm, depending on netType, or
     * 0 when the type is unknown.
     */
    public static native void netWordkChange(int netType, double data, int changeType);

}
