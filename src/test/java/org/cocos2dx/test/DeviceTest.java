/*
 * Checks AppActivity's device bridges against Robolectric's shadowed services. Each test starts
 * the activity and sets a shadowed service (clipboard, connectivity, telephony, Wi-Fi, package
 * manager or audio input). It then calls the bridge, idles the main looper so posted work runs,
 * and reads what Native recorded. report() and lastCall() drive the network test, where each cause
 * must add exactly one netWordkChange record.
 */
package org.cocos2dx.test;

import static android.net.ConnectivityManager.*;
import static android.net.NetworkInfo.DetailedState.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.Environment;
import android.telephony.*;
import com.android.vending.InstallReferrerService;
import jalvimex.talksdk.TalkInterface;
import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.brisarex.*;
import org.brisarex.playreview.PlayReview;
import org.brisarex.referrerclient.ReferrerClient;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 4-8 and 24: clipboard, network, review, install referrer, voice recording. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    AppActivity a;

    void start() {
        a = Host.start(new Intent()).get();
    }

    ClipboardManager clip() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    @Test
    public void clipboard() {
        // Set before start so the first read already sees it; the bridge is expected to return it
        // trimmed.
        clip().setPrimaryClip(ClipData.newPlainText("t", "  hello "));
        start();
        assertEquals("hello", Clipboard.readClipboard());
        Clipboard.writeToClipboard("abc");
        assertEquals("abc", Clipboard.readClipboard());
        // Idled before reading the system clipboard, so a write posted to the main looper has run.
        Host.idle();
        assertEquals("abc", clip().getPrimaryClip().getItemAt(0).getText());
        // A null write reads back as the empty string.
        Clipboard.writeToClipboard(null);
        assertEquals("", Clipboard.readClipboard());
        Clipboard.openWechat();
        // The activity's shadow catches the launch instead of running it, so its component and
        // NEW_TASK flag can be checked.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), i.getComponent());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void netTypeAndCarrier() {
        start();
        String got = "";
        // -1 stands for Wi-Fi; the four passes give "4G 3G 2G WIFI " and the null active network
        // then adds "NA".
        for (int t : new int[] {NETWORK_TYPE_LTE, NETWORK_TYPE_UMTS, NETWORK_TYPE_EDGE, -1}) {
            cm().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(CONNECTED, t < 0 ? TYPE_WIFI : TYPE_MOBILE, t, true, true));
            got += NetworkCheck.getNetType() + " ";
        }
        cm().setActiveNetworkInfo(null);
        assertEquals("4G 3G 2G WIFI NA", got + NetworkCheck.getNetType());
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange");
        assertEquals("Orange", NetworkCheck.getNetCarrieroperator());
    }

    @Test
    public void networkChangeReports() {
        start();
        NetworkCheck.cancelListen();
        NetworkCheck.startListen();
        Host.idle();
        Intent conn = new Intent(CONNECTIVITY_ACTION);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // startListen must register a connectivity receiver and set NetworkCheck's listener on the
        // telephony shadow.
        assertTrue(app.hasReceiverForIntent(conn));
        ShadowTelephonyManager tm = shadowOf(NetworkCheck.mTelephonyManager);
        assertSame(NetworkCheck.mListener, tm.getListener());
        // Strengths the reports carry: -95.0 from the LTE cell when only mobile is up, -50.0 from
        // Wi-Fi whenever Wi-Fi is up, 0.0 with nothing up.
        tm.setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setRssi(-50);
        shadowOf(a.getSystemService(WifiManager.class)).setConnectionInfo(w);
        // Signal changes report change type 0, connectivity broadcasts change type 1.
        Runnable signal = () -> tm.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        Runnable bc = () -> a.sendBroadcast(conn);
        report(1, signal, 1, -95.0, 0);
        report(1, bc, 1, -95.0, 1);
        report(2, bc, 2, -50.0, 1);
        report(0, bc, 0, 0.0, 1);
        report(3, bc, 3, -50.0, 1);
        // Removing the mobile info altogether still reports Wi-Fi only, type 2.
        report(2, () -> { cm().setNetworkInfo(TYPE_MOBILE, null); bc.run(); }, 2, -50.0, 1);
        NetworkCheck.cancelListen();
        assertFalse(app.hasReceiverForIntent(conn));
        // After cancelling, a signal change must add no record.
        int n = Native.calls(NET).size();
        signal.run();
        Host.idle();
        assertEquals(n, Native.calls(NET).size());
    }

    static final String NET = "netWordkChange";

    ShadowConnectivityManager cm() {
        return shadowOf(a.getSystemService(ConnectivityManager.class));
    }

    void net(int type, int on) {
        // report passes up & 2 or up & 1, so any nonzero value counts as connected.
        cm().setNetworkInfo(type, ShadowNetworkInfo.newInstance(on > 0 ? CONNECTED : DISCONNECTED, type, 0, true, on > 0));
    }

    /** Wi-Fi (2) and mobile (1) up, then cause gives one report. */
    void report(int up, Runnable cause, Object... want) {
        // For example, up 3 brings both networks up and expects (3, -50.0, 1); the count check
        // also catches a missing or doubled report.
        net(TYPE_WIFI, up & 2);
        net(TYPE_MOBILE, up & 1);
        int n = Native.calls(NET).size();
        cause.run();
        Host.idle();
        assertEquals(n + 1, Native.calls(NET).size());
        assertArrayEquals(want, lastCall(NET));
    }

    static Object[] lastCall(String name) {
        List<Object[]> c = Native.calls(name);
        // With no call recorded the index is -1 and get throws.
        return c.get(c.size() - 1);
    }

    @Test
    public void review() {
        start();
        PlayReview.startReview();
        Host.idle();
        // Reports -1 without the Play Store package, and 0 once installPlayStore has added it.
        assertEquals(-1, Native.last("onPlayReviewStatus"));
        Host.installPlayStore(new InstallReferrerService("", 0, 0, false));
        PlayReview.startReview();
        Host.idle();
        assertEquals(0, Native.last("onPlayReviewStatus"));
    }

    @Test
    public void referrer() throws Exception {
        Host.installPlayStore(new InstallReferrerService("utm_source=x", 11, 22, true));
        start();
        ReferrerClient.startConnect();
        Host.idle();
        Object[] c = lastCall("onReferrerConnectStatus");
        assertEquals(0, c[0]);
        // The service's constructor arguments come back as JSON: referrer URL, click time 11,
        // install time 22 and the instant flag.
        JSONObject j = new JSONObject((String) c[1]);
        assertEquals("utm_source=x", j.get("referrerUrl"));
        assertEquals(11, j.getLong("referrerClickTime"));
        assertEquals(22, j.getLong("appInstallTime"));
        assertTrue(j.getBoolean("instantExperienceLaunched"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Dropping the bound connection must give one disconnect record; endConnection must then
        // unbind it.
        app.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        Host.idle();
        assertEquals(1, Native.calls("onReferrerDisconnect").size());
        ReferrerClient.endConnection();
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void referrerWithoutPlayStore() {
        start();
        ReferrerClient.startConnect();
        Host.idle();
        assertArrayEquals(new Object[] {2, ""}, lastCall("onReferrerConnectStatus"));
    }

    @Test
    public void recording() throws Exception {
        start();
        String p = record(1000);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "soundRecord.wav").getPath(), p);
        byte[] d = Files.readAllBytes(new File(p).toPath());
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte WAV header plus 1000 data bytes; the RIFF size at offset 4 is the length minus
        // 8, so 1036.
        assertEquals(1044, d.length);
        assertTrue(new String(d, "ISO-8859-1").matches("(?s)RIFF....WAVEfmt .{20}data.*"));
        assertEquals(1036, b.getInt(4));
        // Offset 20 holds format tag 1 and one channel as little-endian shorts, read together as
        // 0x10001; offset 24 is the sample rate, 34 the bits per sample, 40 the data length.
        assertEquals(0x10001, b.getInt(20));
        assertEquals(16000, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals(1000, b.getInt(40));
        assertEquals(7, d[1043]);
        // A second recording replaces the same file: 44 + 600 = 644 bytes.
        assertEquals(p, record(600));
        assertEquals(644, new File(p).length());
    }

    String record(int bytes) {
        AtomicInteger left = new AtomicInteger(bytes);
        // Serves bytes of value 7 until bytes are used up, after which reads return 0; left
        // reaching 0 lets await stop the recording.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                int k = Math.min(size, left.get());
                Arrays.fill(buf, off, off + k, (byte) 7);
                left.addAndGet(-k);
                return k;
            }
        });
        TalkInterface.startSoundRecord("any");
        Host.await(() -> left.get() == 0);
        return TalkInterface.stopSoundRecord();
    }
}
