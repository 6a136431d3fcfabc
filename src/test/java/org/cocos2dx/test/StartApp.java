/*
 * Walks the app's startup in one run. It prepares the install server, the Play Store referrer and
 * the clipboard, starts AppActivity with an invite link, and makes the game's first bridge calls.
 * It then drives the main looper until their answers arrive, printing every native and Lua call.
 */
package org.cocos2dx.test;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.InstallReferrerService;

import io.alnono.AlnoNoInterface;
import io.alnono.server.InstallServer;

import java.time.Duration;

import org.brisarex.NetworkCheck;
import org.brisarex.referrerclient.ReferrerClient;
import org.brisarex.sdk.GoogleMessaging;
import org.cocos2dx.lua.GlobalApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start example (mvn test -Dtest=StartApp): the host's parts, then GlobalApplication and
 * AppActivity through create, start and resume, and the game's first calls; prints each call the
 * native and Lua side receive.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Turns on Native's echo of each recorded call.
        Native.print = true;
        InstallServer server = Host.serve("ch01", "{\"room\":\"123\"}");
        Host.installPlayStore(new InstallReferrerService("utm_source=example", 1700000000L, 1700000100L, false));
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("invite", "ROOM-123"));

        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.app.link/invite?room=123")));
        GlobalApplication.initAdjust("adjust-app-token", 4);
        GoogleMessaging.getToken();
        ReferrerClient.startConnect();
        NetworkCheck.startListen();
        // With bind data served, function 1 is called with the install params and then released,
        // hence the two Lua entries awaited.
        AlnoNoInterface.getInstall(1);
        Host.await(() -> Host.lua().size() >= 2);
        Host.await(() -> Native.last("getGoogleAdIdCallback") != null);
        // Advancing the clock 31 seconds fires the delayed reports, so the server holds at least
        // three requests before the printing starts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.await(() -> server.requests().size() >= 3);
        for (String call : Host.lua()) {
            System.out.println("lua " + call);
        }
        for (java.util.Map<String, String> request : server.requests()) {
            System.out.println("install server received " + request);
        }
        server.stop();
    }
}
