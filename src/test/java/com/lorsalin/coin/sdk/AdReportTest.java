/*
 * Checks rewarded-ad reporting through verifyRisk. Each of the first three reports is credited at
 * once, while the fourth starts CaptchaActivity instead. The captcha's outcome decides whether
 * that fourth report is credited: a ticket from the page, a cancel or a load timeout. openCaptcha
 * builds the activity by hand from the started intent and wraps Captcha.listener, so the test sees
 * each outcome while the SDK still receives it.
 */
package com.lorsalin.coin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import core.CallbackWebView;
import core.PopupDialog;
import model.AdResult;

public class AdReportTest extends SdkTestCase {

    /** What the captcha handed to verifyRisk's listener. */
    private final List<String> outcomes = new ArrayList<>();

    @Test
    public void rewardedReportsCreditAndTheThirdAsksForACaptcha() {
        login("code-1");
        // Taken 2 s early to leave slack between this clock and the server time carried by the
        // replies.
        long before = System.currentTimeMillis() - 2000;
        for (int i = 1; i <= 3; i++) {
            Result<AdResult> result = await(reportReward(50));
            assertEquals(50L, result.value.reward);
            // Each report credits its base of 50, so the balance after the i-th report is 50 * i:
            // 50, 100, 150.
            assertEquals(50L * i, result.value.coin);
        }
        assertTrue(sdk.getServerTime() >= before);

        // The fourth report isn't credited yet. It launches the captcha activity, and Robolectric
        // records the intent.
        reportReward(50);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Captcha.CaptchaActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theTicketFromThePageIsRewarded() {
        Result<AdResult> result = openCaptcha();
        // The dialog's content view holds the captcha page as its first child.
        CallbackWebView page = (CallbackWebView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url() + "/captcha", shadowOf(page).getLastLoadedUrl());
        // onVerified delivers the ticket as the page would, and the report then goes through with
        // a credit of 50.
        page.onVerified("ticket-1");
        assertEquals(50L, await(result).value.reward);
        assertEquals(List.of("ticket ticket-1"), outcomes);
    }

    @Test
    public void cancellingReportsCode1001AndEarnsNothing() {
        Result<AdResult> result = openCaptcha();
        // Cancelling the dialog ends the captcha with code 1001, and the report completes with a
        // reward of 0.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(0L, await(result).value.reward);
        assertEquals(List.of("fail 1001"), outcomes);
    }

    @Test
    public void aPageThatNeverLoadsReportsCode3003After10Seconds() {
        Result<AdResult> result = openCaptcha();
        // Nothing is reported at 9 s. One more second crosses the 10 s limit, and the captcha
        // fails with 3003.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(outcomes.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0L, await(result).value.reward);
        assertEquals(List.of("fail 3003"), outcomes);
    }

    /** Three rewarded reports make a captcha due; the fourth opens it. */
    private Result<AdResult> openCaptcha() {
        login("code-1");
        for (int i = 0; i < 3; i++) {
            await(reportReward(50));
        }
        Result<AdResult> result = reportReward(50);
        // Captcha.listener is read only after the fourth report has set it. It is replaced before
        // the activity is built, so the outcome passes through the wrapper.
        Captcha.CaptchaListener listener = Captcha.listener;
        Captcha.listener = new Captcha.CaptchaListener() {
            @Override
            public void onSuccess(String ticket) {
                outcomes.add("ticket " + ticket);
                listener.onSuccess(ticket);
            }

            @Override
            public void onFail(String code) {
                outcomes.add("fail " + code);
                listener.onFail(code);
            }
        };
        // The intent recorded by the fourth report builds the activity, and setup takes it through
        // to resumed, which shows the PopupDialog.
        Robolectric.buildActivity(Captcha.CaptchaActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PopupDialog);
        return result;
    }
}
