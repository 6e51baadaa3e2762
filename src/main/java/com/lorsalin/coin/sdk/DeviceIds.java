/*
 * Collects device identifiers from several SDKs in static fields and packs them into the tpId JSON
 * sent with withdrawal and reward requests. buildDeviceJson snapshots the current values and, when
 * the account ID or Turing token is still empty, starts their lookups so that later calls can
 * include them. fetchDeviceTokenNow writes the token back after checking the Turing manager state.
 * initAtDevice starts the risk-control engine on CoinSdk's executor and releases initLatch when it
 * ends. The Turing helpers take their context from CoinSdk, so that has to be set first.
 */
package com.lorsalin.coin.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sdk.engine.AIDParams;
import com.sdk.engine.IDParams;
import com.sdk.engine.RiskControlEngine;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceInfo;

import core.AdConfig;
import core.ReadyCheck;
import core.SdkInitParams;
import core.StringBuilders;
import core.TokenResult;
import core.TuringChannel;
import core.TuringConfigBase;
import core.TuringDeviceTokens;
import core.TuringInitListener;
import core.TuringInitializer;
import core.TuringManager;

/**
 * 将多个sdk的设备id的获取放在一起
 */
public class DeviceIds {

    /**
     * Filled lazily from DeviceInfo on the first buildDeviceJson call that finds it empty.
     */
    public static String sessionId = "";

    /**
     * Not assigned in this class; sent as tdId.
     */
    public static String deviceId = "";

    public static String accountId = "";

    /**
     * Written only when fetchDeviceTokenNow succeeds; sent as tyId.
     */
    public static String tyDeviceToken = "";

    /**
     * Released once when the engine start in initAtDevice returns or throws, so a thread waiting
     * on it is not left blocked after a failure.
     */
    public static CountDownLatch initLatch = new CountDownLatch(1);

    public static String nullToEmpty(String str) {
        // The literal text "null", such as String.valueOf((Object) null) gives, is treated like a
        // real null, so both become "".
        if (str == null || "null".equals(str)) {
            return "";
        }
        return str;
    }

    public static JSONObject buildDeviceJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("tdId", nullToEmpty(deviceId));
            object.put("atId", nullToEmpty(accountId));
            if (TextUtils.isEmpty(sessionId)) {
                sessionId = DeviceInfo.getSessionId();
            }
            object.put("hsId", nullToEmpty(sessionId));
            object.put("tyId", nullToEmpty(tyDeviceToken));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The lookups below are not awaited. The JSON already built keeps the values from before
        // them, so the first call may send empty atId or tyId.
        if (TextUtils.isEmpty(accountId)) {
            RiskControlEngine.getUUID(new UuidCallback(null));
        }
        if (TextUtils.isEmpty(tyDeviceToken)) {
            fetchDeviceToken(null);
        }
        // Runs on every call, starting the Turing SDK with CoinSdk's context each time.
        startTuringSdkDefault(null);
        return object;
    }

    public static void preloadConfig(Context context) {
        SdkConfig config = CoinSdk.getInstance().getConfig();
        AdConfig adConfig = config.adConfig;
    }

    /**
     * Receives the token on success. startTuringSdk also calls it with "" when startup throws,
     * while a failed token fetch does not call it at all.
     */
    public interface TokenCallback {

        void onResult(String token);
    }

    public static void startTuringSdk(Context context, @Nullable final TokenCallback callback) {
        try {
            // The context must be non-null. Any exception, including a failed cast, is caught and
            // reported as "" to the callback; on success the callback is not called.
            Application application = (Application) context.getApplicationContext();
            SdkInitParams sdkInitParams = new SdkInitParams();
            sdkInitParams.productName = "sampleapp";
            sdkInitParams.options = TuringInitializer.DEFAULT_OPTIONS;
            sdkInitParams.listener = new TuringInitListener() {
            };
            TuringInitializer.init(application, sdkInitParams);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult("");
            }
        }
    }

    public static void initAtDevice(final Context context, final String oaid) {
        // A latch that was already released is replaced, so threads that wait after this call
        // block until this run finishes.
        if (initLatch.getCount() != 1) {
            initLatch = new CountDownLatch(1);
        }
        CoinSdk.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    AIDParams aidParams = new AIDParams();
                    // The engine reads the OAID through this callback, which returns the value
                    // captured when initAtDevice was called.
                    IDParams idParams = new IDParams() {
                        @Override
                        public String getOaid() {
                            return oaid;
                        }
                    };
                    aidParams.setIDParams(idParams);
                    int result = RiskControlEngine.init(context, aidParams);
                    // Released only after RiskControlEngine.init returns or throws.
                    initLatch.countDown();
                    Log.e("#", "init at result " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    initLatch.countDown();
                }
            }
        });
    }

    public static void startTuringSdkDefault(@Nullable DeviceIds.TokenCallback callback) {
        CoinSdk instance = CoinSdk.getInstance();
        Context context = instance.getContext();
        startTuringSdk(context, callback);
    }

    public static void fetchDeviceToken(@Nullable DeviceIds.TokenCallback callback) {
        // On the main thread the fetch is moved to the executor so the UI is not blocked; on any
        // other thread it runs inline on the caller.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            CoinSdk.executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchDeviceTokenNow(callback);
                }
            });
        } else {
            fetchDeviceTokenNow(callback);
        }
    }

    @WorkerThread
    public static void fetchDeviceTokenNow(@Nullable DeviceIds.TokenCallback callback) {
        CoinSdk instance = CoinSdk.getInstance();
        Context context = instance.getContext();
        int code = 0;
        // The checks run in order and the first failure gives the code: not started -10001,
        // channel 0 -10018, not ready -10002, reporter not ready -10019. A non-zero code skips the
        // real fetch.
        if (!TuringManager.started.get()) {
            code = -10001;
        } else if (TuringChannel.channel == 0) {
            code = -10018;
        } else if (!TuringManager.ready.get()) {
            code = -10002;
        } else {
            TuringConfigBase turingConfig = TuringManager.config;
            ReadyCheck reporter = turingConfig.reporter;
            if (reporter == null) {
                reporter = TuringConfigBase.DEFAULT_REPORTER;
            }
            if (!reporter.isReady()) {
                code = -10019;
            }
        }
        TokenResult tokenResult;
        if (code != 0) {
            Log.i("TuringDebug", "init error : " + code);
            tokenResult = new TokenResult(code);
        } else {
            tokenResult = TuringDeviceTokens.fetchToken(context, false, true);
        }
        // On success the token is cached before the callback gets it. On failure the error is only
        // logged and the callback is not called.
        if (tokenResult.code == 0) {
            String token = tyDeviceToken = tokenResult.token;
            if (callback != null) {
                callback.onResult(token);
            }
        } else {
            Log.e("===", StringBuilders.newBuilder("getTyDeviceToken error ").append(tokenResult.code).toString());
        }
    }
}
