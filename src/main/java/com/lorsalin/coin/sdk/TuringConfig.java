/*
 * Builds the settings object handed to the Turing manager from a builder with public fields. The
 * constructor copies the builder's values through its static accessors, fixes the remaining fields
 * to constants such as a 5000 ms timeout, 3 retries, enabled true and empty host and region, and
 * calls setup last so that setup sees every field.
 */
package com.lorsalin.coin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import core.StatusListener;
import core.TuringConfigBase;
import core.TuringReporter;

public final class TuringConfig extends TuringConfigBase {

    public TuringConfig(TuringConfigBuilder builder) {
        this.context = TuringConfigBuilder.getContext(builder);
        this.tag = "";
        this.timeoutMs = 5000;
        this.retryCount = 3;
        this.extraParam = "";
        this.host = "";
        this.region = "";
        // Assigned by reference, so later changes to the builder's extraHeaders map also show in
        // this config.
        this.headers = TuringConfigBuilder.getExtraHeaders(builder);
        this.appId = TuringConfigBuilder.getAppId(builder);
        this.debugEnabled = TuringConfigBuilder.isDebugEnabled(builder);
        this.channelCode = TuringConfigBuilder.getChannelCode(builder);
        this.regionCode = TuringConfigBuilder.getRegionCode(builder);
        this.collectAppList = TuringConfigBuilder.isCollectAppList(builder);
        this.collectLocation = TuringConfigBuilder.isCollectLocation(builder);
        this.skipRootCheck = false;
        this.collectSensors = TuringConfigBuilder.isCollectSensors(builder);
        this.reporter = TuringConfigBuilder.getReporter(builder);
        this.enabled = true;
        this.statusListener = TuringConfigBuilder.getStatusListener(builder);
        this.sessionTag = TuringConfigBuilder.getSessionTag(builder);
        this.extraInfo = null;
        setup();
    }

    /**
     * Defaults leave appId at 0 and every collection flag on. If appId stays 0 the manager's
     * channel is not set from it, and the start fails with -10018 unless a channel was set
     * earlier.
     */
    public static final class TuringConfigBuilder {

        public Context context = null;

        public TuringReporter reporter = null;

        public Map<Integer, String> extraHeaders = new HashMap<>();

        public int appId = 0;

        public boolean debugEnabled = true;

        public String channelCode = "";

        public String regionCode = "";

        public boolean collectAppList = true;

        public boolean collectLocation = true;

        public boolean collectSensors = true;

        public StatusListener statusListener = null;

        public String sessionTag = "";

        public TuringConfigBuilder(Context context, TuringReporter reporter) {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not held; the argument must be non-null.
            this.context = context.getApplicationContext();
            this.reporter = reporter;
        }

        public static Context getContext(TuringConfigBuilder builder) {
            return builder.context;
        }

        public static boolean isDebugEnabled(TuringConfigBuilder builder) {
            return builder.debugEnabled;
        }

        public static String getChannelCode(TuringConfigBuilder builder) {
            return builder.channelCode;
        }

        public static String getRegionCode(TuringConfigBuilder builder) {
            return builder.regionCode;
        }

        public static boolean isCollectAppList(TuringConfigBuilder builder) {
            return builder.collectAppList;
        }

        public static boolean isCollectLocation(TuringConfigBuilder builder) {
            return builder.collectLocation;
        }

        public static boolean isCollectSensors(TuringConfigBuilder builder) {
            return builder.collectSensors;
        }

        public static TuringReporter getReporter(TuringConfigBuilder builder) {
            return builder.reporter;
        }

        public static StatusListener getStatusListener(TuringConfigBuilder builder) {
            return builder.statusListener;
        }

        public static String getSessionTag(TuringConfigBuilder builder) {
            return builder.sessionTag;
        }

        public static Map<Integer, String> getExtraHeaders(TuringConfigBuilder builder) {
            return builder.extraHeaders;
        }

        public static int getAppId(TuringConfigBuilder builder) {
            return builder.appId;
        }
    }
}
