/*
 * Applies one color, parsed and validated by WebBridge.colorBarras, to the status bar, the
 * navigation bar and the window background.
 */
package app.core;

import android.app.Activity;
import android.view.Window;

public final class StatusBarColorTask implements Runnable {
    public final WebBridge bridge;
    public final int color;

    public StatusBarColorTask(WebBridge bridge, int color) {
        this.bridge = bridge;
        this.color = color;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Window changes are made here rather than in the bridge because this task is posted to
        // the UI thread.
        Window window = this.bridge.activity.getWindow();
        int i = this.color;
        window.setStatusBarColor(i);
        Activity activity = this.bridge.activity;
        activity.getWindow().setNavigationBarColor(i);
        activity.getWindow().getDecorView().setBackgroundColor(i);
    }
}
