/*
 * When the owning PopupDialog is cancelled, reports error 1001 with its ErrorCodes message to the
 * dialog's listener, which is cast to DialogResultHandler; nothing happens without a listener.
 */
package core;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final PopupDialog owner;

    public DialogCancelListener(PopupDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        PopupDialog.Listener listener = owner.listener;
        if (listener != null) {
            String msg = ErrorCodes.getMessage(1001);
            ((DialogResultHandler) listener).onError(1001, msg);
        }
    }
}
