/*
 * Starts AppActivity once with a link intent, padded clipboard text and an InstallServer, then
 * checks each bridge the startup reached: the trimmed clipboard, the referring params passed to
 * the native side, the Facebook SDK's application id and the install server's first request.
 */
package org.cocos2dx.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import io.alnono.server.InstallServer;

import org.brisarex.Clipboard;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the application boots Branch and the activity inits every bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startInitsEveryBridge() throws Exception {
        InstallServer server = Host.serve("ch01", null);
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("t", " hello "));

        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.app.link/a?room=7")));

        assertEquals("hello", Clipboard.readClipboard());
        assertTrue(((String) Native.last("onReferringParamsCallBack")).contains("\"room\":\"7\""));
        assertNotNull(AppActivity.facebookSdk.getApplicationId());
        // The install request is answered from another thread, so the main looper is polled until
        // the server has recorded one before its action is read.
        Host.await(() -> !server.requests().isEmpty());
        assertEquals("init", server.requests().get(0).get("action"));
        server.stop();
    }
}
