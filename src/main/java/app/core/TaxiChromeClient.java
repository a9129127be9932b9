/*
 * Connects the WebView's browser-level requests to MainActivity: geolocation prompts, JavaScript
 * alerts and confirms, media permission requests and file choosers. Geolocation and camera
 * requests from origins that isAllowedUrl rejects are refused. A request that first needs an
 * Android permission is parked in a field on the activity (geoCallback, pendingPermission or
 * filePathCallback) while the system permission dialog runs. A newer request of the same kind
 * replaces the parked one.
 */
package app.core;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixlera.conductor.nativo.MainActivity;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaxiChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public TaxiChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // A null callback gives no way to answer, so nothing is done.
        if (callback == null) {
            return;
        }
        if (!TaxiUtils.isAllowedUrl(origin)) {
            // The last argument false means the denial is not remembered, so a later prompt from
            // that origin is decided again.
            callback.invoke(origin, false, false);
            return;
        }
        MainActivity mainActivity = this.activity;
        if (mainActivity.hasLocationPermission()) {
            callback.invoke(origin, true, false);
        } else {
            // Origin and callback are stored so the answer can be given after the Android
            // permission dialog.
            mainActivity.geoCallback = callback;
            mainActivity.geoOrigin = origin;
            mainActivity.pedirPermisosFaltantes(false);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        // Returning true tells the WebView the app shows the dialog itself; the result must then
        // be confirmed or cancelled, which the button and cancel listeners do.
        new AlertDialog.Builder(this.activity).setMessage(message).setPositiveButton("Aceptar", new JsResultClickListener(jsResult, 2)).setOnCancelListener(new JsResultCancelListener(jsResult, 1)).show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        new AlertDialog.Builder(this.activity).setMessage(message).setPositiveButton("Aceptar", new JsResultClickListener(jsResult, 0)).setNegativeButton("Cancelar", new JsResultClickListener(jsResult, 1)).setOnCancelListener(new JsResultCancelListener(jsResult, 0)).show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.activity;
        // The decision runs on the UI thread because it touches activity state and may start a
        // permission request.
        mainActivity.runOnUiThread(new TaskRunnable(permissionRequest, mainActivity, 0));
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.activity;
        // The field is cleared only if the cancelled request is the one parked, so a newer pending
        // request is kept.
        if (mainActivity.pendingPermission == permissionRequest) {
            mainActivity.pendingPermission = null;
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        ValueCallback<Uri[]> valueCallback2 = mainActivity.filePathCallback;
        if (valueCallback2 != null) {
            // An earlier callback still waiting is answered with null before the new one is
            // stored, so no chooser is left unresolved.
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.filePathCallback = valueCallback;
        mainActivity.fileChooserParams = fileChooserParams;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        ArrayList<String> arrayList = new ArrayList<>();
        for (String str : acceptTypes) {
            if (!StringsKt.isBlank(str)) {
                arrayList.add(str);
            }
        }
        // No accepted types, or any image type, means the camera may be offered
        boolean wantsImage;
        if (arrayList.isEmpty()) {
            wantsImage = true;
        } else {
            wantsImage = false;
            Iterator<String> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().startsWith("image")) {
                    wantsImage = true;
                    break;
                }
            }
        }
        if (wantsImage && !mainActivity.hasCameraPermission()) {
            // Request code 14 marks this camera request. Returning true tells the WebView the
            // callback will be answered later; it stays parked in filePathCallback.
            mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 14);
            return true;
        }
        // The second argument is true only when images are wanted and the camera permission is
        // held.
        mainActivity.openFileChooser(fileChooserParams, wantsImage && mainActivity.hasCameraPermission());
        return true;
    }
}
