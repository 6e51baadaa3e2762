/*
 * CountDownTimer whose ticks do nothing. When it expires before the WebLoadTask has completed or
 * failed, it logs, destroys the WebView and reports error 3003 through it.
 */
package core;

import android.os.CountDownTimer;
import android.webkit.WebView;

public class WebViewTimeoutTimer extends CountDownTimer {

    public final WebLoadTask task;
    public final WebView webView;

    public WebViewTimeoutTimer(WebLoadTask task, long millisInFuture,
                               long countDownInterval, WebView webView) {
        super(millisInFuture, countDownInterval);
        this.task = task;
        this.webView = webView;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        if (task.completed || task.failed) {
            return;
        }
        DebugLog.logInfo(WebLoadTask.formatLog(""));
        // The view is cast to CallbackWebView to report the error.
        if (webView != null) {
            webView.destroy();
            // 3003: the page did not finish loading in time
            ((CallbackWebView) webView).notifyError(3003, ErrorCodes.getMessage(3003));
        }
    }
}
