/*
 * Promotes the location service to a foreground service of the location type, with notification
 * id 1.
 */
package app.core;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.ixlera.conductor.nativo.UbicacionService;

public abstract class ForegroundHelper {
    public static void startForegroundLocation(UbicacionService ubicacionService, Notification notification) {
        ubicacionService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
