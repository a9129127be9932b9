/*
 * The Copiar button of the crash dialog: puts the whole crash text on the clipboard as plain text.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import com.ixlera.conductor.nativo.MainActivity;

public final class CopyErrorListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String text;

    public CopyErrorListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("error", text));
    }
}
