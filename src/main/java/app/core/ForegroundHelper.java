/*
 * Promotes the location service to a foreground service with notification id 1, passing the
 * foreground service type as a raw flag value.
 */
package app.core;

import android.app.Notification;

import com.ixlera.conductor.nativo.UbicacionService;

public abstract class ForegroundHelper {
    public static void startForegroundLocation(UbicacionService ubicacionService, Notification notification) {
        ubicacionService.startForeground(1, notification, 8);
    }
}
