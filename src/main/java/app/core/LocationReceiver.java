/*
 * Receives location updates for UbicacionService and keeps the preferred recent fix in
 * lastLocation. It also sends at once when the driver has moved far enough since the last send;
 * otherwise sending is left to LocationPoller's 15 s cycle.
 */
package app.core;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.ixlera.conductor.nativo.UbicacionService;

import kotlin.jvm.internal.Intrinsics;

public final class LocationReceiver implements LocationListener {
    public final UbicacionService service;

    public LocationReceiver(UbicacionService ubicacionService) {
        this.service = ubicacionService;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "l");
        UbicacionService ubicacionService = this.service;
        Location stored = ubicacionService.lastLocation;
        if (stored != null) {
            // a GPS fix is kept unless the new one is also GPS or the old one is older than 30 s
            boolean newIsGps = Intrinsics.areEqual(location.getProvider(), "gps");
            // Age of the stored fix in milliseconds, from the nanosecond clocks: a fix taken 45 s
            // ago gives 45000.
            long ageMillis = (SystemClock.elapsedRealtimeNanos() - stored.getElapsedRealtimeNanos()) / 1000000;
            // Example: a stored GPS fix 10 s old and a new network fix keep the GPS fix; at 31 s
            // old the network fix replaces it.
            if (newIsGps || ageMillis > 30000L || !Intrinsics.areEqual(stored.getProvider(), "gps")) {
                ubicacionService.lastLocation = location;
            }
        } else {
            ubicacionService.lastLocation = location;
        }
        Location sent = ubicacionService.lastSentLocation;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // No early send before the first send has set lastSentLocation. Otherwise, 8 s and 42 m
        // since the last send triggers one, while 3 s or 20 m waits; distance uses the new fix
        // even when lastLocation kept the older GPS fix.
        if (this.service.stopping || sent == null || elapsedRealtime - ubicacionService.lastSentTime < 5000L || location.distanceTo(sent) < 30.0f) {
            return;
        }
        UbicacionService.sendLocation(this.service);
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
        // Provider changes are not acted on.
        Intrinsics.checkNotNullParameter(str, "p");
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
        Intrinsics.checkNotNullParameter(str, "p");
    }

    /**
     * Status changes are not acted on.
     */
    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
