/*
 * Checks how the ad-control query turns the server's reply into local rules, how CSJ load errors
 * are counted and fed back, how the app type is polled, and how the customer-service contact is
 * cached. AdControlHelper.queryAdControl writes its results into AdFilter's static sets, into
 * prefs held by PrefsHolder and into the reason listener on SdkConfig, and the tests read these
 * directly after await. Prefs keys such as lck_lasctl are removed by hand so that a further query
 * can go through inside the 30 s window.
 */
package com.lorsalin.coin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ad.AdBlockInfo;
import adfilter.AdFilter;
import callback.AppTypeListener;
import core.AdControlHelper;
import core.PrefsHolder;
import model.ApkBuyType;
import model.ApkType;
import model.ServiceType;

public class AdControlTest extends SdkTestCase {

    /**
     * Collects whatever the listeners under test pass on, in arrival order, so assertions can
     * compare whole lists.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Counts the requests the server received for one exact path, which shows whether a call was
     * skipped or cached.
     */
    private long count(String path) {
        return server.paths.stream().filter(path::equals).count();
    }

    @Test
    public void onlyLiveRulesAreKeptAndASecondQueryWithin30sSendsNothing() throws Exception {
        long now = System.currentTimeMillis();
        // Each list pairs an entry that expires a minute from now with one that expired a minute
        // ago, so only the live entry of each pair should survive. An entry with an empty id
        // forbids a whole platform, and one with an id forbids just that id.
        server.adControl = new JSONObject()
                .put("fbIds", new org.json.JSONArray()
                        .put(new JSONObject().put("platform", "gdt").put("id", "").put("etime", now + 60_000))
                        .put(new JSONObject().put("platform", "ks").put("id", "").put("etime", now - 60_000))
                        .put(new JSONObject().put("platform", "csj").put("id", "p1").put("etime", now + 60_000))
                        .put(new JSONObject().put("platform", "csj").put("id", "p2").put("etime", now - 60_000)))
                .put("adStgs", new org.json.JSONArray()
                        .put(new JSONObject().put("match_type", "title").put("match_ct", "live").put("etime", now + 60_000))
                        .put(new JSONObject().put("match_type", "pkg").put("match_ct", "old").put("etime", now - 60_000)))
                .put("rslist", new org.json.JSONArray().put("timeout"))
                .put("ctmp", "0");
        SdkConfig.SdkConfigBuilder builder = new SdkConfig.SdkConfigBuilder();
        // The reason listener receives a collection of platform names, and addAll keeps them in
        // order.
        builder.reasonListener = heard::addAll;
        init(builder);
        login("code-1");
        PrefsHolder.getInstance().putLong("lck_sevtim", now);
        // Rewards start enabled, and the reply's ctmp of "0" is what turns them off below.
        assertTrue(sdk.isRewardEnabled());

        AdControlHelper.queryAdControl(1);
        // The query is asynchronous. The assertions that follow rely on the rest of the reply
        // having been applied by the time the listener fires.
        await(() -> !heard.isEmpty());
        // ks has expired, so only gdt is reported as a forbidden platform. In the same way p2 is
        // dropped, leaving (csj, p1), and the expired package rule leaves packages empty.
        assertEquals(List.of("gdt"), heard);
        assertEquals(Set.of(new Pair<>("csj", "p1")), AdFilter.getForbiddenIds());
        assertEquals(Set.of("live"), AdFilter.strategy.titles);
        assertEquals(Set.of(), AdFilter.strategy.packages);
        assertFalse(sdk.isRewardEnabled());

        // Inside the 30 s window the second query sends nothing, so the server still counts one
        // request.
        AdControlHelper.queryAdControl(1);
        assertEquals(1, count("/api/v1/ad/control"));

        server.adControl.put("ctmp", "1");
        // Removing lck_lasctl lifts the window, and with ctmp now "1" rewards come back on once
        // the reply is applied.
        PrefsHolder.getInstance().prefs.edit().remove("lck_lasctl").apply();
        AdControlHelper.queryAdControl(1);
        await(sdk::isRewardEnabled);
    }

    @Test
    public void csjErrorsAreCountedAndThreeMakeTheServerForbidAds() throws Exception {
        // Listing "timeout" in rslist names the error reason that the SDK counts.
        server.adControl.put("rslist", new org.json.JSONArray().put("timeout"));
        login("code-1");
        AdControlHelper.queryAdControl(1);
        // The rslist reasons are stored under lck_csjerrsnset, so waiting for that set shows the
        // reply has been applied; no block exists yet.
        await(() -> !PrefsHolder.getInstance().prefs.getStringSet("lck_csjerrsnset", Collections.emptySet()).isEmpty());
        assertNull(sdk.getAdBlockInfo());

        // The gdt report and the bad-request report don't raise the timeout count, while the three
        // csj_v2 load timeouts do, which gives 3.
        sdk.reportCsjLoadError("gdt", "a1", 1, "load timeout");
        for (int i = 0; i < 3; i++) {
            sdk.reportCsjLoadError("csj_v2", "a1", 40001, "load timeout");
        }
        sdk.reportCsjLoadError("csj_v2", "a1", 40002, "bad request");
        assertEquals(3L, sdk.getCsjErrorCount("timeout"));
        // Five reports produce four events, and the first of them carries csj_load_err, the reason
        // timeout and the code 40001.
        await(() -> server.events.size() == 4);
        assertEquals("csj_load_err", server.events.get(0).getString("event"));
        assertEquals("timeout", server.events.get(0).getString("reason"));
        assertEquals(40001, server.events.get(0).getInt("code"));

        // Removing lck_lasctl lets this query reach the server, which now answers with a block
        // after the three reported timeouts.
        PrefsHolder.getInstance().prefs.edit().remove("lck_lasctl").apply();
        AdControlHelper.queryAdControl(1);
        await(() -> sdk.getAdBlockInfo() != null);
        AdBlockInfo block = sdk.getAdBlockInfo();
        assertEquals("timeout", block.reason);
        // etime is an epoch-millisecond time, and a future value means the block is still in
        // force.
        assertTrue(block.etime > System.currentTimeMillis());

        // clearCsjErrorCounts resets the counted reasons, so timeout reads 0 afterwards.
        sdk.clearCsjErrorCounts();
        assertEquals(0L, sdk.getCsjErrorCount("timeout"));
    }

    @Test
    public void theAppTypeIsRetriedWhileUnknownThenStoredAndHeardOnce() {
        SdkConfig.SdkConfigBuilder builder = new SdkConfig.SdkConfigBuilder();
        // The listener records each change with its kind, so the test can check that each one is
        // heard exactly once.
        builder.appTypeListener = new AppTypeListener() {
            @Override
            public void onApkTypeChanged(ApkType apkType) {
                heard.add("type " + apkType);
            }

            @Override
            public void onApkBuyTypeChanged(ApkBuyType apkBuyType) {
                heard.add("buy " + apkBuyType);
            }
        };
        init(builder);
        login("code-1");
        // The server starts with no type, so the first answer leaves UNKNOWN and raises the retry
        // count in lck_apkgqrcnt to 1.
        AdControlHelper.queryAppType(true);
        await(() -> PrefsHolder.getInstance().prefs.getInt("lck_apkgqrcnt", 0) == 1);
        assertEquals(ApkType.UNKNOWN, sdk.getApkType());

        // The server's answer changes before the retry is due, so the retry sees Y for both
        // values.
        server.apkType = "Y";
        server.apkBuyType = "Y";
        // Advancing the main looper by 10 s runs the delayed retry.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> heard.size() == 2);
        assertEquals(List.of("type Y", "buy Y"), heard);
        assertEquals(ApkType.Y, sdk.getApkType());
        assertEquals(ApkBuyType.Y, sdk.getApkBuyType());

        // Once the type is known the query is skipped, and the path count stays at 2: the first
        // try plus one retry.
        AdControlHelper.queryAppType(true);
        assertEquals(2, count("/api/v1/users/dt"));
    }

    @Test
    public void aServiceContactIsFetchedOnceThenServedFromTheCache() {
        // With two comma-separated contacts either one may come back, so the test accepts both.
        server.serviceQq = "111,222";
        sdk.fetchCustomSetting(ServiceType.IN, heard::add);
        await(() -> heard.size() == 1);
        assertTrue(List.of("111", "222").contains(heard.get(0)));

        // The first result is cached. The second call returns the same contact despite the changed
        // server value, and the config file was fetched only once.
        server.serviceQq = "333";
        sdk.fetchCustomSetting(ServiceType.IN, heard::add);
        assertEquals(heard.get(0), heard.get(1));
        assertEquals(1, count("/config/customer_service.json"));

        // With no contact on the server, OUT yields an empty string rather than null.
        server.serviceQq = null;
        sdk.fetchCustomSetting(ServiceType.OUT, heard::add);
        await(() -> heard.size() == 3);
        assertEquals("", heard.get(2));
    }
}
