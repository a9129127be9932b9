/*
 * Cancels the pending JavaScript dialog result when the dialog is dismissed without a button,
 * whatever the action code. The page's script therefore receives a negative answer instead of
 * waiting on an unresolved result.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {

    public final int action;

    public final JsResult result;

    public JsResultCancelListener(JsResult jsResult, int i) {
        this.action = i;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                this.result.cancel();
                return;
            default:
                this.result.cancel();
                return;
        }
    }
}
