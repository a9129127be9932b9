/*
 * Posted by WebBridge onto the activity's UI thread, so the activity fields it writes are only
 * touched there; the bridge supplies the activity and the mode picks the branch.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.ixlera.conductor.nativo.MainActivity;
import com.ixlera.conductor.nativo.UbicacionService;

// mode 0: stop the location service and forget the saved session; any other mode: ask for the needed permissions
public final class ServiceTask implements Runnable {
    public final int mode;
    public final WebBridge bridge;

    public ServiceTask(WebBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = bridge.activity;
                // pendingGeo is cleared before the saved credentials are removed and the service
                // is stopped.
                mainActivity.pendingGeo = null;
                // apply() writes in the background, so the removal of the three keys may still be
                // pending on disk when stopService runs.
                mainActivity.getApplicationContext().getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE).edit().remove("token")
                        .remove("token_c").remove("base").apply();
                mainActivity.stopService(new Intent(mainActivity, (Class<?>) UbicacionService.class));
                return;
            default:
                MainActivity mainActivity2 = bridge.activity;
                // Set before either branch, so it is true whether the permission request or the
                // background-location prompt runs next.
                mainActivity2.avisoUbicacionMostrado = true;
                // Fine location and notification permissions come first; the background-location
                // prompt appears only once both are held.
                if (!mainActivity2.hasLocationPermission() || !mainActivity2.hasNotificationPermission()) {
                    mainActivity2.pedirPermisosFaltantes(true);
                    return;
                } else {
                    mainActivity2.requestBackgroundPermission(true);
                    return;
                }
        }
    }
}
