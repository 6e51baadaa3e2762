/*
 * Walks a host app's path through the SDK in one run and prints each result. It initialises
 * against a local CoinServer, logs in, reports a rewarded ad, reads the user and the withdrawal
 * rules, withdraws, lists records, and fetches a contact. Each call is waited out before the next
 * one through the shared done flag and a loop that idles the main looper, since later steps spend
 * the balance that earlier ones build. step wraps the ResultListener pattern: onResponse prints,
 * and onResponseBody or onError ends the wait.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.lorsalin.coin.sdk.CoinSdk;
import com.lorsalin.coin.sdk.SdkConfig;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import callback.ResultListener;
import core.AdControlHelper;
import model.AdReport;
import model.AdResult;
import model.ServiceType;
import model.UserInfo;
import model.WithdrawalInfo;
import model.WithdrawalRecord;
import network.ApiError;
import network.ResponseListener;
import stub.CoinServer;

/**
 * What a host app does with the SDK, against the stand-in back end. Run it with
 * mvn -B -q test -Dtest=CoinSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CoinSdkExample {

    /**
     * Shared by all steps: each resets it before its call, and a callback sets it when that call
     * ends.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        CoinServer server = new CoinServer();
        // Two contacts are configured, so the printed one may be either.
        server.serviceQq = "800100,800200";
        Application app = RuntimeEnvironment.getApplication();
        SdkConfig.SdkConfigBuilder builder = new SdkConfig.SdkConfigBuilder();
        builder.host = server.url();
        CoinSdk sdk = CoinSdk.getInstance();
        sdk.init(app, builder.build());
        System.out.println("init: oaid " + sdk.getOaid());

        // Login runs before any token exists, so it goes through AdControlHelper with a raw
        // ResponseListener.
        AdControlHelper.loginWeChat("wx-code-42", false, new ResponseListener() {
            @Override
            public void onSuccess(@NonNull Object data) {
                System.out.println("login: uid " + sdk.getUid() + ", token stored: " + !sdk.getAccessToken().isEmpty());
                done = true;
            }

            @Override
            public void onError(ApiError error) {
                System.out.println("login failed: " + error.code);
                done = true;
            }
        });
        waitForReply();

        // The report is credited its 700 base, which is enough for the 500-coin w5 withdrawal
        // later.
        AdReport.Reward report = new AdReport.Reward();
        report.reqId = "req-1";
        report.adSource = "csj";
        report.baseAmount = 700;
        this.<AdResult>step(l -> sdk.verifyRisk(report, l), r -> "ad reward: +" + r.reward + " coins, balance " + r.coin);
        // User info and the withdrawal rules both print the balance after the reward.
        this.<UserInfo>step(sdk::fetchUserInfo, u -> "user: uid " + u.uid + ", balance " + u.coin);
        this.<WithdrawalInfo>step(sdk::fetchWithdrawalInfo, w -> "withdrawal rules: " + w.items + ", balance " + w.coin);
        this.<Boolean>step(l -> sdk.submitWithdrawal("w5", 1, l), ok -> "withdraw w5 (500 coins): " + ok);
        // Records come newest first, and here only the w5 withdrawal is listed.
        this.<List<WithdrawalRecord>>step(sdk::fetchWithdrawalRecords, records -> {
            StringBuilder text = new StringBuilder("records:");
            for (WithdrawalRecord record : records) {
                text.append(' ').append(record.amount).append(" coins on channel ").append(record.channel);
            }
            return text.toString();
        });
        // fetchCustomSetting takes a plain callback rather than a ResultListener, so it can't use
        // step and resets done itself.
        done = false;
        sdk.fetchCustomSetting(ServiceType.IN, contact -> {
            System.out.println("service contact: " + contact);
            done = true;
        });
        waitForReply();
        server.stop();
    }

    /**
     * Turns a step's result into the line to print; its type parameter matches the step's
     * ResultListener.
     */
    interface Describe<T> {
        String of(T result);
    }

    /** Makes one call and prints its result; each step waits, since the next uses its balance. */
    private <T> void step(Consumer<ResultListener<T>> call, Describe<T> describe) throws InterruptedException {
        done = false;
        call.accept(new ResultListener<T>() {
            @Override
            public void onResponse(T result) {
                System.out.println(describe.of(result));
            }

            @Override
            public void onResponseBody(String body) {
                // Only the body and error callbacks end the wait, and onResponse just prints.
                done = true;
            }

            @Override
            public void onError(ApiError error) {
                System.out.println("error " + error.code);
                done = true;
            }
        });
        waitForReply();
    }

    /** The host's main loop, until the last call has answered. */
    private void waitForReply() throws InterruptedException {
        // There is no time limit here: if a call never answers, this keeps looping.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
