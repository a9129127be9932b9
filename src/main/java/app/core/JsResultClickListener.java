/*
 * Resolves a pending JavaScript dialog result from a button click. Action 1 cancels, while 0 and
 * every other code confirm, so an alert's single button and a confirm's positive button both
 * report true to the page.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public final JsResult result;

    public JsResultClickListener(JsResult jsResult, int i) {
        this.action = i;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int selected = this.action;
        JsResult jsResult = this.result;
        switch (selected) {
            case 0:
                jsResult.confirm();
                return;
            case 1:
                jsResult.cancel();
                return;
            default:
                jsResult.confirm();
                return;
        }
    }
}
