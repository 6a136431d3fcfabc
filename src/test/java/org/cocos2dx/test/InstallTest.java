/*
 * Runs the install SDK's calls against an InstallServer and checks what they reach: the server's
 * recorded requests, the Lua bridge log from Host.lua(), the stored install id and the saved
 * failure report. Each test serves a channel with optional bind data and may make one action fail
 * with an HTTP code. It then starts AppActivity and polls with Host.await, since answers come from
 * another thread. timer() also advances the main looper 31 seconds per poll so delayed reports
 * fire.
 */
package org.cocos2dx.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.project.codeinstallsdk.CodeInstall;
import com.project.codeinstallsdk.model.ConfigInfo;

import io.alnono.AlnoNoInterface;
import io.alnono.request.InitCallback;
import io.alnono.request.InstallClient;
import io.alnono.server.InstallServer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 19-23: the install SDK against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    static final String DATA = "{\"room\":\"123\"}";
    static final String KEY = "placeholder-app-key";
    InstallServer s;
    ActivityController<AppActivity> c;

    /**
     * fail names the action the server answers with code; the tests pass "" and 0 when every
     * request should succeed.
     */
    void start(String bind, String fail, int code) throws Exception {
        s = Host.serve("ch01", bind);
        s.failWith(fail, code);
        c = Host.start(new Intent());
    }

    @After
    public void stop() {
        if (s != null) s.stop();
    }

    /**
     * A fresh InstallClient reads the id the SDK stored, so null means init has not stored one
     * yet.
     */
    String id() {
        return new InstallClient(c.get(), KEY).readInstallId();
    }

    /**
     * Returns the first recorded request whose action matches, or null; later requests with the
     * same action are ignored.
     */
    Map<String, String> req(String action) {
        return s.requests().stream().filter(r -> action.equals(r.get("action"))).findFirst().orElse(null);
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static void timer(BooleanSupplier done) {
        Host.await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
            return done.getAsBoolean();
        });
    }

    String saved() {
        return c.get().getSharedPreferences("SendingFailure", 0).getString("recordSendingFailure", null);
    }

    static void assertToken(Map<String, String> r) throws Exception {
        StringBuilder b = new StringBuilder();
        // The token is the MD5 of every other value, concatenated in the map's order and followed
        // by KEY; "%032x" keeps leading zeros, so the hex is always 32 characters.
        r.forEach((k, v) -> b.append(k.equals("token") ? "" : v));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((b + KEY).getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), r.get("token"));
    }

    static Intent wake(String channel) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.app.link/w?channelCode=" + channel
                + "&bindData=" + Uri.encode(DATA)));
    }

    /**
     * The Lua log line expected when function f receives the params: call(7, "ch01") gives
     * callLuaFunctionWithString 7 {"channelCode":"ch01","bindData":"{\"room\":\"123\"}"}, with
     * bindData nested as an escaped string.
     */
    static String call(int f, String channel) {
        return "callLuaFunctionWithString " + f + " {\"channelCode\":\"" + channel
                + "\",\"bindData\":\"{\\\"room\\\":\\\"123\\\"}\"}";
    }

    @Test
    public void installParamsReachLua() throws Exception {
        start(null, "", 0);
        AlnoNoInterface.getInstall(8);
        Host.await(() -> id() != null);
        Host.idle();
        // Without bind data the function is only released, never called.
        assertEquals(List.of("releaseLuaFunction 8"), Host.lua());
        String id = id();
        assertTrue(id.startsWith("inst-"));
        s.stop();
        // The second server runs in the same application, so the Lua log keeps the first entry and
        // init must send the install id the first run stored.
        start(DATA, "", 0);
        AlnoNoInterface.getInstall(7);
        Host.await(() -> Host.lua().size() == 3);
        assertEquals(List.of("releaseLuaFunction 8", call(7, "ch01"), "releaseLuaFunction 7"), Host.lua());
        assertEquals(List.of("init", KEY, id), List.of(s.requests().get(0).get("action"),
                s.requests().get(0).get("app_key"), s.requests().get(0).get("install_id")));
    }

    @Test
    public void wakeupHeldUntilLuaRegisters() throws Exception {
        s = Host.serve("ch01", DATA);
        c = Host.start(wake("w1"));
        // A wakeup link arriving before Lua registers produces no call yet.
        assertEquals(List.of(), Host.lua());
        AlnoNoInterface.registerWakeupCallback(5);
        Host.idle();
        // Registering again must not deliver w1 a second time, and a plain intent gives no call.
        AlnoNoInterface.registerWakeupCallback(5);
        Host.idle();
        c.newIntent(wake("w2"));
        c.newIntent(new Intent());
        Host.idle();
        assertEquals(List.of(call(5, "w1"), call(5, "w2")), Host.lua());
        Host.await(() -> id() != null);
    }

    @Test
    public void registerReported() throws Exception {
        start(DATA, "", 0);
        Host.await(() -> id() != null);
        AlnoNoInterface.reportRegister();
        Host.await(() -> req("register") != null);
        Map<String, String> r = req("register");
        assertEquals(List.of(KEY, id()), List.of(r.get("app_key"), r.get("install_id")));
        assertToken(r);
    }

    @Test
    public void standingTimeReported() throws Exception {
        start(DATA, "", 0);
        timer(() -> req("StandingTime") != null && !logs("livelyInfo").isEmpty());
        assertEquals(List.of("onSuccess: "), logs("livelyInfo"));
        assertToken(req("StandingTime"));
        Map<String, String> r = req("lively_info");
        assertEquals(List.of("beforethirtyfive", id(), "ch01", "30"),
                List.of(r.get("stage"), r.get("install_id"), r.get("channel"), r.get("standing_time")));
        // CodeInstall's private static client is read by reflection: a successful report must
        // leave no pending params and nothing saved.
        Field f = CodeInstall.class.getDeclaredField("client");
        f.setAccessible(true);
        assertTrue(((InstallClient) f.get(null)).pendingParams.isEmpty());
        assertNull(saved());
    }

    @Test
    public void livelyFailures() throws Exception {
        // A lively_info answer of 503 must only lead to a temporary-domain request; after the
        // second activity start, under 500, the report must be logged twice and saved as JSON with
        // id, channel and standing time.
        start(DATA, "lively_info", 503);
        timer(() -> req("get_tmp_domain") != null);
        assertTmpDomainAsked();
        assertNull(saved());
        s.failWith("lively_info", 500);
        c = Host.start(new Intent());
        timer(() -> logs("livelyInfo").size() == 2);
        JSONObject j = new JSONObject(saved());
        assertEquals(List.of(id(), "ch01", "30"), List.of(j.get("install_id"), j.get("channel"), j.get("standing_time")));
    }

    @Test
    public void initAnswerWithoutInstallId() throws Exception {
        InstallClient cl = new InstallClient(Robolectric.buildActivity(Activity.class).get(), KEY);
        // Three answers with code 0: no data, empty data, and data whose install_id is the literal
        // "appkey_error_no_install_id"; none may mark the client initialized or store an id.
        for (String d : new String[] {"", ",\"data\":{}", ",\"data\":{\"install_id\":\"appkey_error_no_install_id\"}"}) {
            new InitCallback(cl, "", KEY, "").onSuccess(new ConfigInfo(new JSONObject("{\"code\":0" + d + "}")));
        }
        assertFalse(cl.initialized);
        assertNull(cl.readInstallId());
    }

    @Test
    public void initOutageAsksTemporaryDomain() throws Exception {
        start(DATA, "init", 503);
        // When init answers 503 the SDK asks for a temporary domain, logs success under
        // requestNewAdrInit and stores no id.
        Host.await(() -> logs("requestNewAdrInit").contains("onSuccess: "));
        assertTmpDomainAsked();
        assertNull(id());
    }

    void assertTmpDomainAsked() throws Exception {
        Map<String, String> r = req("get_tmp_domain");
        // The temporary-domain request carries the app key, the SDK and API version numbers and a
        // valid token.
        assertEquals(List.of(KEY, "1.6.5", "1"), List.of(r.get("app_key"), r.get("sdk_version_no"), r.get("api_version_no")));
        assertToken(r);
    }
}
