/*
 * Exposes methods to JavaScript running in the activity's WebView. Each one first checks the
 * activity's current URL with TaxiUtils.isAllowedUrl and otherwise does nothing, returns "{}" or
 * returns false. Requests that touch the window, the service or permissions are posted to the UI
 * thread as StatusBarColorTask, ServiceTask or TaskRunnable, while estadoServicio answers at once.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import com.ixlera.conductor.nativo.MainActivity;
import com.ixlera.conductor.nativo.UbicacionService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void colorBarras(String color) {
        if (!TaxiUtils.isAllowedUrl(this.activity.ultimaWebUrl)) {
            return;
        }
        if (color != null) {
            // Only the "#RRGGBB" form passes, e.g. "#1A2B3C"; "#FFF", "#801A2B3C" and null are
            // ignored, so parseColor gets no string it would reject and the result is always
            // opaque.
            Pattern colorPattern = Pattern.compile("^#[0-9A-Fa-f]{6}$");
            Intrinsics.checkNotNullExpressionValue(colorPattern, "compile(...)");
            if (colorPattern.matcher(color).matches()) {
                int parsed = Color.parseColor(color);
                // JavascriptInterface calls arrive off the UI thread, so the window change is
                // posted rather than done here.
                this.activity.runOnUiThread(new StatusBarColorTask(this, parsed));
                return;
            }
            return;
        }
    }

    @JavascriptInterface
    public final void detenerServicio() {
        if (!TaxiUtils.isAllowedUrl(this.activity.ultimaWebUrl)) {
            return;
        }
        this.activity.runOnUiThread(new ServiceTask(this, 0));
    }

    @JavascriptInterface
    public final String estadoServicio() throws JSONException {
        if (!TaxiUtils.isAllowedUrl(this.activity.ultimaWebUrl)) {
            return "{}";
        }
        Context context = this.activity;
        // Five booleans: service running, fine location, background location, notifications, and
        // whether battery optimizations are ignored for this package.
        JSONObject state = new JSONObject().put("activo", UbicacionService.running).put("permisoUbicacion", this.activity.hasLocationPermission()).put("permisoSegundoPlano", this.activity.hasBackgroundLocationPermission()).put("notificaciones", this.activity.hasNotificationPermission()).put("bateriaSinRestriccion", context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName()));
        String json = state.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final boolean iniciarServicio(String token, String base) {
        // Needs an allowed current page, a non-null first argument of at most 4096 characters that
        // StringsKt.isBlank does not match, and a second argument that is itself an allowed URL.
        if (TaxiUtils.isAllowedUrl(this.activity.ultimaWebUrl) && token != null && !StringsKt.isBlank(token) && token.length() <= 4096 && TaxiUtils.isAllowedUrl(base)) {
            this.activity.runOnUiThread(new TaskRunnable(this, token, 1));
            // The TaskRunnable runs later, so this only reports whether fine location was granted
            // at call time, not that the service started.
            return this.activity.hasLocationPermission();
        }
        return false;
    }

    @JavascriptInterface
    public final void permisos() {
        if (!TaxiUtils.isAllowedUrl(this.activity.ultimaWebUrl)) {
            return;
        }
        // Mode 1 selects ServiceTask's permission branch.
        this.activity.runOnUiThread(new ServiceTask(this, 1));
    }
}
