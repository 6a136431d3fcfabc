/*
 * Drives the game's tracking helpers (GlobalApplication's Adjust calls, BranchAnalytics,
 * GoogleAnalytics, GoogleMessaging and MyFirebaseMessagingService) in a Robolectric-started
 * AppActivity. Each test checks two kinds of output: log lines under the tags Adjust, Branch and
 * FirebaseAnalytics, read back through ShadowLog, and values passed to Native, read with
 * Native.last. Before each test, setUp refills the shared attribution A and sets it, with the
 * advertising id "ad-1", as the SDKs' test values. Posted callbacks are drained with Host.idle
 * before asserting, while results from background threads are waited for with Host.await.
 */
package org.cocos2dx.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.util.List;

import org.brisarex.sdk.BranchAnalytics;
import org.brisarex.sdk.GoogleAnalytics;
import org.brisarex.sdk.GoogleMessaging;
import org.brisarex.sdk.MyFirebaseMessagingService;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.GlobalApplication;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2, 3, 9, 10, 11, 12: Adjust, Branch, Firebase. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Shared by every test and refilled by setUp. Adjust.onCreate writes its process adid into
     * this same object, so after a start A.adid no longer holds "adid1".
     */
    static final AdjustAttribution A = new AdjustAttribution();

    @Before
    public void setUp() throws Exception {
        // Double fields get 1.5 and every other field gets its own name plus "1", so trackerName
        // becomes "trackerName1". This gives assertAttribution a distinct value for each key.
        for (Field f : AdjustAttribution.class.getFields()) {
            f.set(A, f.getType() == Double.class ? 1.5 : f.getName() + "1");
        }
        // With a test attribution set, Adjust.onCreate reports A instead of building an Organic
        // one.
        Adjust.setTestAttribution(A);
        AdvertisingIdClient.setTestAdvertisingId("ad-1");
    }

    @Test
    public void adjustStartsAndReports() throws Exception {
        ActivityController<AppActivity> c = Host.start(new Intent());
        // Level 3 is expected to map to DEBUG, and environment and sendInBackground are expected
        // as production and true.
        GlobalApplication.initAdjust("tok", 3);
        // The expected list has just one onResume before this pause/resume pair, and onCreate
        // comes first even though the activity started before initAdjust.
        c.pause().resume();
        // await is needed, not idle, because Adjust.getGoogleAdId reads the id on a new thread and
        // calls back from there.
        Host.await(() -> "ad-1".equals(Native.last("getGoogleAdIdCallback")));
        assertEquals(List.of("onCreate token=tok environment=production logLevel=DEBUG sendInBackground=true"
                + " externalDeviceId=null adid=" + A.adid, "onResume", "onPause", "onResume"), logs("Adjust"));
        // The attribution listener is posted to the main looper; the JSON it produced must carry
        // every field of A.
        assertAttribution((String) Native.last("onAttributionChangedCallBack"));
        // Changing the id and asking again proves the id is read on each call rather than kept
        // from the first.
        AdvertisingIdClient.setTestAdvertisingId("ad-2");
        GlobalApplication.getGoogleAdId();
        Host.await(() -> "ad-2".equals(Native.last("getGoogleAdIdCallback")));
    }

    @Test
    public void adjustEventsAndIds() throws Exception {
        Host.start(new Intent());
        GlobalApplication.initAdjust("tok", 3);
        // Set after initAdjust, yet it shows up in trackEvent because the started config stays
        // live.
        GlobalApplication.setExternalDeviceId("dev1");
        // The revenue string "4.99" is expected back as revenue=4.99 with currency USD.
        GlobalApplication.logEvent("abc123", "4.99");
        Host.idle();
        assertEquals("trackEvent token=abc123 revenue=4.99 currency=USD externalDeviceId=dev1", last("Adjust"));
        assertTrue(logs("Adjust").get(0).endsWith(" adid=" + GlobalApplication.getAdid()));
        assertAttribution(GlobalApplication.getAttribution());
    }

    @Test
    public void adjustFallbacks() throws Exception {
        Host.start(new Intent());
        // Level 99 is expected to fall back to INFO, and an empty revenue to leave out the revenue
        // and currency part entirely.
        GlobalApplication.initAdjust("tok", 99);
        GlobalApplication.logEvent("e1", "");
        Host.idle();
        assertTrue(logs("Adjust").get(0).contains(" logLevel=INFO "));
        assertEquals("trackEvent token=e1 externalDeviceId=null", last("Adjust"));
        // The log is cleared so that the empty check below sees only the second initAdjust.
        ShadowLog.clear();
        set(GlobalApplication.class, "application", null);
        GlobalApplication.initAdjust("tok", 3);
        set(GlobalApplication.class, "application", RuntimeEnvironment.getApplication());
        assertTrue(logs("Adjust").isEmpty());
    }

    @Test
    public void branchSessionAndIdentity() throws Exception {
        // Without this reset, an earlier test's Branch session and referring params would carry
        // over.
        freshBranch();
        Host.start(view("a?room=7"));
        assertEquals("7", params().get("room"));
        BranchAnalytics.login("u1");
        BranchAnalytics.logout();
        assertTrue(logs("Branch").contains("setIdentity u1"));
        assertEquals("logout", last("Branch"));
    }

    @Test
    public void branchReferringParams() throws Exception {
        freshBranch();
        // Before any session the callback is expected to get null.
        BranchAnalytics.getReferringParams(3);
        Host.idle();
        assertNull(Native.last("onReferringParamsCallBack"));
        // The session opens on room=7 and a new intent brings room=9. Type 1 is expected to give
        // the first link's params and types 2 and 3 the latest.
        Host.start(view("a?room=7")).newIntent(view("b?room=9"));
        Host.idle();
        assertEquals("9", params().get("room"));
        assertEquals("7", referring(1).get("room"));
        assertEquals("9", referring(2).get("room"));
        assertEquals("9", referring(3).get("room"));
    }

    @Test
    public void branchEvent() {
        Host.start(new Intent());
        BranchAnalytics.logEvent("purchase", "{\"custom\":{\"a\":\"b\",\"n\":1},\"standard\":"
                + "{\"revenue\":4.99,\"currency\":\"USD\",\"transaction_id\":\"t1\"}}");
        // None of the three calls below may log under Branch after the purchase, so the purchase
        // must still be the last line. The expected line also keeps only the string custom value
        // a=b, so n=1 is dropped.
        BranchAnalytics.logEvent("bad", "not json");
        BranchAnalytics.logEvent("c", "{\"standard\":{\"currency\":\"XYZ\"}}");
        BranchAnalytics.logEvent("a", "{\"standard\":{\"ad_type\":\"XYZ\"}}");
        Host.idle();
        assertEquals("logEvent BranchEvent name=purchase custom={a=b} transaction_id=t1 currency=USD revenue=4.99",
                last("Branch"));
    }

    @Test
    public void firebaseAnalytics() {
        Host.start(new Intent());
        // Each JSON value keeps its own type in the event: 3 as Integer, "x" as String, true as
        // Boolean, 1.5 as Double.
        GoogleAnalytics.logEvent("level_up", "{\"level\":3,\"name\":\"x\",\"ok\":true,\"x\":1.5}");
        Host.idle();
        assertEquals("logEvent level_up {level=3 (Integer), name=x (String), ok=true (Boolean), x=1.5 (Double)}",
                last("FirebaseAnalytics"));
        String id = GoogleAnalytics.getFirebaseInstanceId();
        assertNotNull(id);
        // The instance id must be stable across calls.
        assertEquals(id, GoogleAnalytics.getFirebaseInstanceId());
        GoogleAnalytics.getAdvertiserID();
        Host.await(() -> "ad-1".equals(Native.last("getAdvertiserIDCallBack")));
    }

    @Test
    public void messaging() {
        // Extras are expected as JSON strings, so 5 becomes "5", and the null-valued z is left
        // out.
        Host.start(new Intent().putExtra("k", "v").putExtra("n", 5).putExtra("z", (String) null));
        assertEquals("{\"k\":\"v\",\"n\":\"5\"}", GoogleMessaging.getIntentData());
        GoogleMessaging.getToken();
        Host.idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Native.last("saveMessagingToken"));
        MyFirebaseMessagingService s = service();
        s.onMessageReceived(message("gift", "7"));
        Host.idle();
        assertEquals("{\"gift\":\"7\"}", Native.last("onReceive"));
        // The new token reaches Native without an idle, so it is passed on synchronously.
        s.onNewToken("t2");
        assertEquals("t2", Native.last("saveMessagingToken"));
    }

    @Test
    public void messagingWithoutData() {
        Host.start(new Intent());
        assertEquals("{}", GoogleMessaging.getIntentData());
        // A message holding only this key is expected to give no onReceive.
        service().onMessageReceived(message("gcm.notification.body", "hi"));
        Host.idle();
        assertNull(Native.last("onReceive"));
    }

    /**
     * The field name is the failure message, so a mismatch names the key that differs.
     */
    static void assertAttribution(String json) throws Exception {
        JSONObject j = new JSONObject(json);
        for (Field f : AdjustAttribution.class.getFields()) {
            assertEquals(f.getName(), f.get(A), j.get(f.getName()));
        }
    }

    /**
     * Clears the static flags and the Branch singleton by reflection; getAutoInstance then builds
     * a new instance for the next session.
     */
    static void freshBranch() throws Exception {
        set(BranchAnalytics.class, "isBranchInit", false);
        set(BranchAnalytics.class, "referringParams", null);
        set(Branch.class, "instance", null);
        Branch.getAutoInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Works only on static fields, since null is passed as the target; setAccessible lets it reach
     * private ones.
     */
    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.app.link/" + path));
    }

    /**
     * Parses the latest referring-params callback, so an earlier callback's value is lost once a
     * newer one arrives.
     */
    static JSONObject params() throws Exception {
        return new JSONObject((String) Native.last("onReferringParamsCallBack"));
    }

    static JSONObject referring(int type) throws Exception {
        BranchAnalytics.getReferringParams(type);
        Host.idle();
        return params();
    }

    static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Takes alternating keys and values, so message("gift", "7") gives data {gift=7}; an odd count
     * runs past the array.
     */
    static RemoteMessage message(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return new RemoteMessage(b);
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).toList();
    }

    /**
     * Throws on a tag with no logs rather than returning null.
     */
    static String last(String tag) {
        List<String> l = logs(tag);
        return l.get(l.size() - 1);
    }
}
