package org.cocos2dx.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.InstallReferrerService;

import io.alnono.server.InstallServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's parts for tests and the start example: the Play Store with its referrer service, the
 * install SDK's server setting, and the activity started as Android starts it.
 */
public final class Host {
    /**
     * The action the referrer client binds with. The intent filter and the bind mapping below must
     * use it.
     */
    static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Installs the Play Store package with its install-referrer service answering referrer. */
    public static void installPlayStore(InstallReferrerService referrer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        packages.installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(REFERRER_ACTION));
        // The mapped intent carries both the action and the explicit component, so only a bind
        // with both reaches referrer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REFERRER_ACTION).setComponent(service), service, referrer);
    }

    /**
     * Starts the install SDK's server stand-in holding this install, and points the manifest's
     * server setting at it.
     */
    public static InstallServer serve(String channel, String bindData) throws IOException {
        // This must run before Host.start, because the activity's SDK reads the server setting
        // from the manifest metadata.
        InstallServer server = new InstallServer(channel, bindData).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("io.alnono.SERVER_URL", server.url());
        return server;
    }

    /** Creates, starts and resumes AppActivity with intent, then runs what it posted. */
    public static ActivityController<AppActivity> start(Intent intent) {
        // setup runs create, start and resume. The idle that follows runs what those posted to the
        // main looper.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work that answers from another thread. */
    public static void await(BooleanSupplier done) {
        // This gives up after about 250 × 20 ms = 5 s of sleeping. An interrupt also ends the wait
        // and fails.
        for (int i = 0; i < 250; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }

    /** Each call the Lua side received, as the Lua bridge logged it. */
    public static List<String> lua() {
        List<String> calls = new ArrayList<>();
        // The order is the order the Lua bridge logged the calls in.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
