/*
 * Drives the Facebook and Google bridges of a started AppActivity and checks the JSON they report
 * to named native callbacks. Before each test, start() resets both sign-ins and consumes any owned
 * purchase. Login and share screens are answered by returning a result to the activity. Native
 * holds the recorded callback payloads, which last and is parse and check. Host starts the
 * activity and is idled after each asynchronous step, so the reports are in place before the
 * asserts.
 */
package org.cocos2dx.test;

import static android.app.Activity.*;
import static com.android.billingclient.api.BillingClient.*;
import static com.facebook.login.LoginManager.*;
import static com.google.android.gms.auth.api.signin.GoogleSignIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import java.io.*;
import org.brisarex.sdk.*;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 13-18: Facebook and Google sign-in, share, events, purchases, orders. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Callback names under which Native records each report; start() uses GQ and GC to clear old
     * purchases.
     */
    static final String FL = "FacebookSdk.loginCallBack", FU = "FacebookSdk.getUserInfoCallBack",
            FS = "FacebookSdk.shareCallBack", GL = "GoogleSdk.loginCallBack", GU = "GoogleSdk.getUserInfoCallBack",
            GP = "GoogleSdk.payCallBack", GQ = "GoogleSdk.queryOrderCallBack", GC = "GoogleSdk.consumeOrderCallBack";
    AppActivity act;
    FacebookSdk fb;
    GoogleSdk g;

    @Before
    public void start() throws Exception {
        // Logging out and marking the next purchase unpaid keep earlier tests' state out; gem_100
        // is the only product set up.
        getInstance().logOut();
        setNextPurchasePaid(false);
        setProducts(SkuType.INAPP, "gem_100");
        act = Host.start(new Intent()).get();
        fb = AppActivity.facebookSdk;
        g = AppActivity.googleSdk;
        g.cancelAuthorize();
        g.queryOrder();
        Host.idle();
        // Each recorded query payload carries data as JSON text inside JSON, hence two parses. A
        // payload without data gives "{}" and an empty token.
        for (Object[] c : Native.calls(GQ)) {
            g.consumeOrder(new JSONObject(new JSONObject((String) c[0]).optString("data", "{}")).optString("purchaseToken"));
        }
        Host.idle();
    }

    static JSONObject last(String name) throws Exception {
        return new JSONObject((String) Native.last(name));
    }

    /**
     * kv holds key/value pairs. An expected null means the key must be missing, since optString
     * falls back to null only then. E.g. is(2, FL, "errMsg", "boom", "token", null) needs status
     * 2, errMsg "boom" and no token.
     */
    static void is(int code, String name, String... kv) throws Exception {
        JSONObject j = last(name);
        assertEquals(code, j.getInt("statusCode"));
        for (int i = 0; i < kv.length; i += 2) {
            assertEquals(kv[i + 1], j.optString(kv[i], null));
        }
    }

    static String log(String tag) {
        // The last message logged under the tag, or null when there is none.
        var l = ShadowLog.getLogsForTag(tag);
        return l.isEmpty() ? null : l.get(l.size() - 1).msg;
    }

    /**
     * Fails unless the activity started a screen for result with this request code; then returns
     * the result and data to it.
     */
    void answer(int request, int result, Intent data) {
        var s = shadowOf(act);
        var r = s.getNextStartedActivityForResult();
        assertEquals(request, r.requestCode);
        s.receiveResult(r.intent, result, data);
        Host.idle();
    }

    void fbLogin(long expires) {
        fb.authorize();
        answer(REQUEST_CODE, RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "tok").putExtra(EXTRA_USER_ID, "u1")
                .putExtra(EXTRA_EXPIRES, expires).putExtra(LoginManager.EXTRA_NAME, "Ann").putExtra(EXTRA_PICTURE, "https://p/a"));
    }

    @Test
    public void facebookLogin() throws Exception {
        fbLogin(Long.MAX_VALUE);
        // The picture URL comes back with width=150&height=150 appended.
        is(0, FL, "token", "tok", "userid", "u1", "name", "Ann", "headurl", "https://p/a?width=150&height=150");
    }

    @Test
    public void facebookLoginCancelAndError() throws Exception {
        fb.authorize();
        answer(REQUEST_CODE, RESULT_CANCELED, null);
        is(1, FL);
        // Expiry 1 instead of Long.MAX_VALUE, so the next authorize still opens the login screen,
        // which answer requires.
        fbLogin(1);
        fb.authorize();
        answer(REQUEST_CODE, RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, "boom"));
        // A FIRST_USER result with an error extra reports 2 with the message and no token.
        is(2, FL, "errMsg", "boom", "token", null);
    }

    @Test
    public void facebookLoggedInAndLogout() throws Exception {
        fbLogin(Long.MAX_VALUE);
        // With a token that never expires, authorize reports success again without a login screen,
        // hence two FL calls.
        fb.authorize();
        Host.idle();
        assertEquals(2, Native.calls(FL).size());
        is(0, FL);
        fb.getUserInfo();
        Host.idle();
        is(0, FU, "userid", "u1");
        fb.cancelAuthorize();
        fb.getUserInfo();
        Host.idle();
        // After logout, getUserInfo fails with status 2 and this message.
        is(2, FU, "errMsg", "getUserInfo: not Authorized");
    }

    @Test
    public void facebookShareLink() throws Exception {
        // shareType 4 is a link share, and its text is shown as the quote.
        fb.share("{\"shareType\":4,\"url\":\"https://example.org/a\",\"text\":\"hi\"}");
        assertEquals("show link url=https://example.org/a quote=hi", log("ShareDialog"));
        answer(ShareDialog.REQUEST_CODE, RESULT_OK, new Intent());
        is(0, FS);
    }

    void share(int type, String image) {
        // Clears the log so log("ShareDialog") reflects only this share.
        ShadowLog.clear();
        fb.share("{\"shareType\":" + type + ",\"imageurl\":\"" + image + "\"}");
    }

    @Test
    public void facebookSharePhotoAndOtherType() throws Exception {
        File f = new File(act.getCacheDir(), "s.png");
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        share(2, f.getPath());
        assertEquals("show photo 1 bitmap 4x3", log("ShareDialog"));
        answer(ShareDialog.REQUEST_CODE, RESULT_CANCELED, null);
        is(1, FS);
        // A path starting with assets/ is read from the app's assets; this image is 512x128.
        share(2, "assets/images/android-logo-mask.png");
        assertEquals("show photo 1 bitmap 512x128", log("ShareDialog"));
        answer(ShareDialog.REQUEST_CODE, RESULT_FIRST_USER, null);
        is(2, FS);
        share(2, "assets/none.png");
        // A missing asset and shareType 3 must both show no dialog and start no screen. The log
        // check covers only the type-3 share, since share clears the log, while the activity check
        // covers both.
        share(3, f.getPath());
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertNull(log("ShareDialog"));
    }

    @Test
    public void facebookEventsAndIds() {
        fb.logEvent("e", "{\"a\":1,\"b\":\"x\"}");
        Host.idle();
        assertEquals("logEvent e {a=1, b=x}", log("AppEventsLogger"));
        // The anonymous id must stay the same across calls.
        assertEquals(fb.getAnonymousAppDeviceGUID(), fb.getAnonymousAppDeviceGUID());
        assertEquals("000000000000000", fb.getApplicationId());
        // With no attribution provider registered the id is null; registering Aid under that
        // authority makes it "aid-1".
        assertNull(fb.getAttributionId());
        Robolectric.buildContentProvider(Aid.class).create("com.facebook.katana.provider.AttributionIdProvider");
        assertEquals("aid-1", fb.getAttributionId());
    }

    public static class Aid extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The columns follow the requested projection, so only a one-column projection works:
            // addRow throws when the row length differs.
            var c = new MatrixCursor(p);
            c.addRow(new String[] {"aid-1"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Google sign-in is answered on request code 1000, with id, email, name, photo and id token
     * extras.
     */
    void googleSignIn() {
        g.authorize();
        answer(1000, RESULT_OK, new Intent().putExtra(EXTRA_ID, "g1").putExtra(EXTRA_EMAIL, "a@b.c")
                .putExtra(GoogleSignIn.EXTRA_NAME, "Bo").putExtra(EXTRA_PHOTO_URL, "https://p/b").putExtra(EXTRA_ID_TOKEN, "idt"));
    }

    @Test
    public void googleLogin() throws Exception {
        googleSignIn();
        is(0, GL, "id", "g1", "email", "a@b.c", "name", "Bo", "headurl", "https://p/b", "token", "idt");
    }

    @Test
    public void googleCancelUserInfoAndSignOut() throws Exception {
        g.authorize();
        answer(1000, RESULT_CANCELED, null);
        // A cancelled Google sign-in must report 12501, unlike Facebook's 1.
        is(12501, GL);
        googleSignIn();
        g.getUserInfo();
        Host.idle();
        is(0, GU, "id", "g1");
        g.cancelAuthorize();
        Host.idle();
        assertEquals("cancelAuthorize onComplete", log("GoogleSdk"));
        g.getUserInfo();
        Host.idle();
        is(2, GU);
    }

    String buy() throws Exception {
        // Only the next purchase is paid; the returned data is the purchase as JSON text.
        setNextPurchasePaid(true);
        g.pay("gem_100", "order-1");
        Host.idle();
        return last(GP).getString("data");
    }

    @Test
    public void googlePay() throws Exception {
        JSONObject p = new JSONObject(buy());
        is(0, GP);
        assertEquals("order-1", p.getString("obfuscatedAccountId"));
    }

    @Test
    public void googlePayUnpaidAndUnknownSku() throws Exception {
        // Without setNextPurchasePaid the purchase reports 1; an unknown product reports 2.
        g.pay("gem_100", "order-1");
        Host.idle();
        is(1, GP);
        g.pay("gem_none", "order-2");
        Host.idle();
        is(2, GP);
    }

    @Test
    public void googleOrders() throws Exception {
        String data = buy(), token = new JSONObject(data).getString("purchaseToken");
        g.queryOrder();
        Host.idle();
        is(0, GQ, "data", data);
        g.consumeOrder(token);
        Host.idle();
        is(0, GC, "data", token);
        // Consuming the same token twice must fail with a non-zero status.
        g.consumeOrder(token);
        Host.idle();
        assertNotEquals(0, last(GC).getInt("statusCode"));
        // Once the only purchase is consumed, the query must report 1234.
        g.queryOrder();
        Host.idle();
        is(1234, GQ);
    }

    @Test
    public void googleQueryBeforeReady() {
        int n = Native.calls(GQ).size();
        // create() runs onCreate, which replaces the static googleSdk, so the query goes to a
        // freshly created object. The test requires that it reports nothing.
        Robolectric.buildActivity(AppActivity.class).create();
        AppActivity.googleSdk.queryOrder();
        Host.idle();
        assertEquals(n, Native.calls(GQ).size());
    }
}
