/*
 * A Runnable carrying one of two jobs, chosen by an action code. Code 0 decides a WebView media
 * permission request, with the activity as payload. Any other code starts driver tracking for a
 * token string, with a WebBridge as source. Both jobs read and write MainActivity state such as
 * pendingPermission, pendingGeo and avisoUbicacionMostrado; TaxiChromeClient posts the permission
 * job with runOnUiThread.
 */
package app.core;

import android.net.Uri;
import android.os.PowerManager;
import android.webkit.PermissionRequest;

import com.ixlera.conductor.nativo.MainActivity;

import app.state.GeoPermissionState;

public final class TaskRunnable implements Runnable {

    public final int action;

    public final Object source;

    public final Object payload;

    public TaskRunnable(Object source, Object payload, int i) {
        this.action = i;
        this.source = source;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean onlyVideoCapture;
        int action = this.action;
        Object payload = this.payload;
        Object source = this.source;
        switch (action) {
            case 0:
                PermissionRequest permissionRequest = (PermissionRequest) source;
                String[] resources = permissionRequest.getResources();
                // An empty resource list counts as not camera-only, so the request is denied
                // further down.
                boolean noResources = resources.length == 0;
                if (noResources) {
                    onlyVideoCapture = false;
                } else {
                    // Only requests asking exclusively for the camera are accepted
                    String[] resources2 = permissionRequest.getResources();
                    int length = resources2.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            onlyVideoCapture = true;
                            break;
                        } else {
                            if (!"android.webkit.resource.VIDEO_CAPTURE".equals(resources2[index])) {
                                onlyVideoCapture = false;
                                break;
                            }
                            index++;
                        }
                    }
                }
                Uri origin = permissionRequest.getOrigin();
                // Both checks must pass: the origin host and a camera-only request. A null origin
                // passes null to isAllowedUrl, which returns false.
                if (TaxiUtils.isAllowedUrl(origin != null ? origin.toString() : null) && onlyVideoCapture) {
                    MainActivity mainActivity = (MainActivity) payload;
                    // If the app already holds the Android camera permission, the page gets it at
                    // once; otherwise the request is parked on the activity while the system
                    // permission dialog runs.
                    if (mainActivity.hasCameraPermission()) {
                        permissionRequest.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                        return;
                    }
                    // Only one pending request is kept: an older one is denied first so it is
                    // never left unanswered.
                    PermissionRequest permissionRequest2 = mainActivity.pendingPermission;
                    if (permissionRequest2 != null) {
                        permissionRequest2.deny();
                    }
                    mainActivity.pendingPermission = permissionRequest;
                    // Request code 13 identifies this camera request when its result returns to
                    // MainActivity.
                    mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 13);
                    return;
                }
                permissionRequest.deny();
                return;
            default:
                WebBridge webBridge = (WebBridge) source;
                MainActivity mainActivity2 = webBridge.activity;
                String str = (String) payload;
                // Without fine location, the token is kept in a GeoPermissionState in pendingGeo
                // while permissions are requested. With it, the token is saved and the service
                // started.
                if (!mainActivity2.hasLocationPermission()) {
                    mainActivity2.pendingGeo = new GeoPermissionState(str);
                    mainActivity2.avisoUbicacionMostrado = true;
                    mainActivity2.pedirPermisosFaltantes(true);
                } else {
                    // The token is stored with a fixed base URL; saveToken encrypts it when it
                    // can.
                    TaxiUtils.saveToken(mainActivity2, str, "https://taxi-conductor.example");
                    TaxiUtils.startLocationService(mainActivity2);
                    // Tracking has started, but a follow-up prompt is set up if background
                    // location is missing or the app is still subject to battery optimisation.
                    if (!mainActivity2.hasBackgroundLocationPermission() || !mainActivity2.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(mainActivity2.getPackageName())) {
                        mainActivity2.avisoUbicacionMostrado = true;
                        // The explanatory background prompt is shown only when fine location is
                        // held and hasNotificationPermission allows it; otherwise the general
                        // permission request path is taken.
                        if (mainActivity2.hasLocationPermission() && mainActivity2.hasNotificationPermission()) {
                            mainActivity2.requestBackgroundPermission(false);
                        } else {
                            mainActivity2.pedirPermisosFaltantes(true);
                        }
                    }
                }
                break;
        }
    }
}
