/*
 * The target's type depends on the mode. Mode 0 casts it to UbicacionService and any other mode to
 * NetworkMonitor, so passing the wrong object for a mode fails with ClassCastException. Mode 0
 * either notifies the driver and keeps the service running, or shuts the service down.
 */
package app.core;

import android.webkit.WebView;

import com.ixlera.conductor.nativo.MainActivity;
import com.ixlera.conductor.nativo.UbicacionService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

// mode 0: tell the server the driver goes offline; any other mode: reload the home page once the network is back
public final class ActivityTask implements Runnable {
    public final int mode;
    public final Object target;

    public ActivityTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String error;
        if (this.mode == 0) {
            HttpResult response = ((UbicacionService) this.target).request("POST", "/conductor/desconectar", "{}");
            // 409 means the server refused the disconnect, so the service is left running and the
            // driver is notified instead.
            if (response.status == 409) {
                try {
                    // optString gives "" when "error" is missing, and a body that isn't JSON also
                    // yields "", so both reach the fixed fallback text for a blank message.
                    error = new JSONObject(response.body).optString("error");
                } catch (Exception unused) {
                    error = "";
                }
                UbicacionService ubicacionService = (UbicacionService) this.target;
                String message = error;
                if (StringsKt.isBlank(message)) {
                    message = "Tiene una carrera en curso; termínela antes de desconectarse.";
                }
                // Posted with notification id 3, so a repeated refusal replaces the earlier
                // notice.
                TaxiUtils.notifySafely(ubicacionService, 3, TaxiUtils.buildNotification(ubicacionService, "Sigue conectado", message));
                return;
            }
            ((UbicacionService) this.target).shutdown("", "", false);
            return;
        }
        NetworkMonitor networkMonitor = (NetworkMonitor) this.target;
        MainActivity mainActivity = networkMonitor.listener.activity;
        if (mainActivity.paginaOffline) {
            // Cleared before reloading, so several capability callbacks that post this task cause
            // only one reload.
            mainActivity.paginaOffline = false;
            WebView webView = mainActivity.web;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            webView.loadUrl("https://taxi-conductor.example/conductor/");
        }
    }
}
