/*
 * Base class for the SDK tests. Each test gets a new CoinServer and a CoinSdk built afresh and
 * initialised against that server's url. It also gets helpers that turn the SDK's callbacks into
 * something a test can wait on. await idles the main looper between checks so that work posted
 * there, callbacks included, gets to run. Result implements both listener interfaces, so one
 * object serves SDK calls and raw AdControlHelper requests.
 */
package com.lorsalin.coin.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import callback.ResultListener;
import core.AdControlHelper;
import model.AdReport;
import model.AdResult;
import network.ApiError;
import network.ResponseListener;
import stub.CoinServer;

/**
 * A fresh process for each test: the SDK initialised against its own CoinServer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected CoinServer server;

    protected Application app;

    protected CoinSdk sdk;

    @Before
    public void startSdk() throws Exception {
        server = new CoinServer();
        app = RuntimeEnvironment.getApplication();
        // restart comes before the static resets and init, so init runs on the new instance.
        restart();
        // These statics would otherwise keep the values an earlier test left in the same class
        // loader.
        AdControlHelper.retryCount = 0;
        DeviceIds.accountId = "";
        DeviceIds.tyDeviceToken = "";
        init(new SdkConfig.SdkConfigBuilder());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void init(SdkConfig.SdkConfigBuilder builder) {
        // Every init points the SDK at this test's server, whatever host the builder held before.
        builder.host = server.url();
        sdk.init(app, builder.build());
    }

    /** Drops the SDK's in-memory state, as a new process would. */
    protected void restart() {
        // Clearing the singleton field makes getInstance build a new CoinSdk, while prefs stored
        // on disk remain, as the oaid test shows.
        ReflectionHelpers.setStaticField(CoinSdk.class, "instance", null);
        sdk = CoinSdk.getInstance();
        sdk.setContext(app);
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    protected static void await(BooleanSupplier done) {
        // A callback that lands after 40 ms is seen after about eight rounds of idling and 5 ms
        // sleeps, and one that never comes fails the test at 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T> Result<T> await(Result<T> result) {
        // done is the only signal: value and error are read only after it is set.
        await(() -> result.done);
        return result;
    }

    protected Result<Object> login(String code) {
        Result<Object> result = new Result<>();
        // Passed as a raw ResponseListener, so done comes from onSuccess or onError.
        AdControlHelper.loginWeChat(code, false, result);
        return await(result);
    }

    protected Result<AdResult> reportReward(long baseAmount) {
        // Only baseAmount is set; the other fields keep their defaults, and adInfo stays null.
        AdReport.Reward report = new AdReport.Reward();
        report.baseAmount = baseAmount;
        Result<AdResult> result = new Result<>();
        // Not awaited, so a caller can check what the call started, such as the captcha activity,
        // before any reply arrives.
        sdk.verifyRisk(report, result);
        return result;
    }

    /** What a host's listener hears. */
    protected static class Result<T> implements ResultListener<T>, ResponseListener {

        /**
         * volatile so that writes made by a callback are seen by the polling test thread.
         */
        public volatile T value;

        public volatile ApiError error;

        public volatile boolean done;

        @Override
        public void onResponse(T result) {
            value = result;
        }

        @Override
        public void onResponseBody(String body) {
            // For ResultListener, done is set here and not in onResponse, so await returns only
            // after the body callback. Tests read value straight after, so they rely on onResponse
            // coming first.
            done = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(@NonNull Object data) {
            // This cast is unchecked, so data of the wrong type only fails later, when a test uses
            // value as a T.
            value = (T) data;
            done = true;
        }

        @Override
        public void onError(ApiError apiError) {
            error = apiError;
            done = true;
        }
    }
}
