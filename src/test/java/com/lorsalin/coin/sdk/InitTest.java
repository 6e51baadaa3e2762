/*
 * Checks what init leaves behind and the environment probes that CoinSdk exposes. The first test
 * follows device-id setup: it waits for init to finish, reads the ids built, and shows that stored
 * forbidden platforms reach a new reason listener on the next init. The token test changes
 * TuringManager and TuringChannel static state one check at a time and reads the code logged under
 * TuringDebug. The remaining tests each set one input and read the matching CoinSdk answer; the
 * input is a build tag, a system property, a secure setting or the app's data directory.
 */
package com.lorsalin.coin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import config.ConfigManager;
import core.PackageAddedReceiver;
import core.PrefsHolder;
import core.TimeWindows;
import core.TuringChannel;
import core.TuringManager;

public class InitTest extends SdkTestCase {

    @Test
    public void initFillsTheDeviceIdsAndDeliversTheStoredPlatforms() throws Exception {
        // initLatch counts down when init's device work ends, and 5 s bounds the wait.
        assertTrue(DeviceIds.initLatch.await(5, TimeUnit.SECONDS));
        // The token arrives after the latch, so it is polled separately.
        await(() -> !DeviceIds.tyDeviceToken.isEmpty());
        DeviceIds.buildDeviceJson();
        JSONObject ids = DeviceIds.buildDeviceJson();
        assertFalse(sdk.getOaid().isEmpty());
        for (String key : new String[]{"atId", "hsId", "tyId"}) {
            assertFalse(key, ids.getString(key).isEmpty());
        }
        List<String> tokens = new ArrayList<>();
        // With a token present, fetchDeviceTokenNow calls back at once, so tokens already holds it
        // on the next line.
        DeviceIds.fetchDeviceTokenNow(tokens::add);
        assertEquals(List.of(DeviceIds.tyDeviceToken), tokens);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof PackageAddedReceiver));
        assertEquals(0, ConfigManager.getExtraInfo().getInt("s_ab"));

        // Forbidden platforms stored as a JSON array reach the reason listener during init, before
        // any ad-control query.
        PrefsHolder.getInstance().putString("lck_forbiddplfom", "[\"gdt\"]");
        List<String> heard = new ArrayList<>();
        SdkConfig.SdkConfigBuilder builder = new SdkConfig.SdkConfigBuilder();
        builder.reasonListener = heard::addAll;
        init(builder);
        assertEquals(List.of("gdt"), heard);

        // Emptying the token and calling initRiskEngine makes it fetch the token again, and the
        // same token comes back.
        DeviceIds.tyDeviceToken = "";
        sdk.initRiskEngine();
        await(() -> !DeviceIds.tyDeviceToken.isEmpty());
        assertEquals(tokens.get(0), DeviceIds.tyDeviceToken);
    }

    @Test
    public void eachTokenErrorHasItsCode() {
        // The checks run in order, and each error appears only once the earlier conditions pass.
        // So each step restores one condition and breaks the next: not started, channel 0, not
        // ready, then a reporter returning false.
        TuringManager.started.set(false);
        assertTokenError("-10001");
        TuringManager.started.set(true);
        TuringChannel.channel = 0;
        assertTokenError("-10018");
        TuringChannel.channel = 123456;
        TuringManager.ready.set(false);
        assertTokenError("-10002");
        TuringManager.ready.set(true);
        TuringManager.config.reporter = () -> false;
        assertTokenError("-10019");
        // With every condition passing nothing is logged under TuringDebug, and a null reporter
        // passes the reporter check.
        TuringManager.config.reporter = null;
        ShadowLog.clear();
        DeviceIds.fetchDeviceTokenNow(null);
        assertTrue(ShadowLog.getLogsForTag("TuringDebug").isEmpty());
    }

    private static void assertTokenError(String code) {
        // Clearing the log first makes get(0) the first TuringDebug line of this call.
        ShadowLog.clear();
        DeviceIds.fetchDeviceTokenNow(null);
        assertEquals("init error : " + code, ShadowLog.getLogsForTag("TuringDebug").get(0).msg);
    }

    @Test
    public void theEnvironmentChecksFollowTheirInputs() {
        // isRooted follows the build tags: test-keys counts as rooted and release-keys doesn't.
        ShadowBuild.setTags("release-keys");
        assertFalse(sdk.isRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(sdk.isRooted());

        // isProxyEnabled follows the http.proxyHost system property. The property is cleared
        // afterwards so it doesn't carry into later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        assertFalse(sdk.isProxyEnabled());
        System.setProperty("http.proxyHost", "127.0.0.1");
        assertTrue(sdk.isProxyEnabled());
        System.clearProperty("http.proxyHost");

        assertFalse(sdk.isAdbEnabled());
        // Setting ADB_ENABLED to 1 in secure settings makes isAdbEnabled true.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertTrue(sdk.isAdbEnabled());

        String pkg = app.getPackageName();
        // The package's own data path, under /data/data or /data/user/10, is normal. The same
        // package nested inside another app's data directory counts as virtual.
        app.getApplicationInfo().dataDir = "/data/data/" + pkg;
        assertFalse(sdk.isVirtualEnvironment());
        app.getApplicationInfo().dataDir = "/data/user/10/" + pkg;
        assertFalse(sdk.isVirtualEnvironment());
        app.getApplicationInfo().dataDir = "/data/data/com.host.app/virtual/" + pkg;
        assertTrue(sdk.isVirtualEnvironment());

        // Times 0 and 1 ms fall on the same day, while 0 and exactly one day later don't.
        assertTrue(TimeWindows.isSameDay(0L, 1L));
        assertFalse(TimeWindows.isSameDay(0L, TimeUnit.DAYS.toMillis(1)));
    }

    @Test
    public void theChannelNameComesFromTheHostsMetaData() {
        // Without the sdk.coin.vn meta-data the channel name is null, not empty.
        assertNull(sdk.getChannelName());
        Bundle metaData = new Bundle();
        metaData.putString("sdk.coin.vn", "store-7");
        // The meta-data goes into the package manager's own package info, which is where
        // getChannelName reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("store-7", sdk.getChannelName());
    }

    @Test
    public void anAddedPackageIsReportedAsAnEvent() {
        // The receiver registered at init turns this broadcast into a pkg_added event that carries
        // the package name from the URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        await(() -> !server.events.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("pkg_added", event.optString("event"));
        assertEquals("com.example.game", event.optString("pkg"));
    }

    @Test
    public void theOaidOutlivesARestartUntilThePrefsAreCleared() {
        sdk.setOaid("oaid-1");
        // restart drops only in-memory state, so the oaid has to come back from prefs.
        restart();
        assertEquals("oaid-1", sdk.getOaid());
        // After clearAllPrefs nothing is stored, and a restart gives an empty oaid rather than
        // null.
        sdk.clearAllPrefs();
        restart();
        assertEquals("", sdk.getOaid());
    }
}
