/*
 * Runs on the service's handler every 5 s. The stopping flag is checked before the work, between
 * send and poll, and before rescheduling, so a stop requested mid-cycle ends the loop without a
 * further post.
 */
package app.core;

import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.ixlera.conductor.nativo.UbicacionService;

import kotlin.jvm.internal.Intrinsics;

// Periodic service cycle: keeps the wake lock, sends the location when due, polls the ride and reschedules itself.
public final class LocationPoller implements Runnable {
    public final UbicacionService service;

    public LocationPoller(UbicacionService ubicacionService) {
        this.service = ubicacionService;
    }

    @Override
    public final void run() {
        if (this.service.stopping) {
            return;
        }
        UbicacionService ubicacionService = this.service;
        try {
            PowerManager.WakeLock wakeLock = ubicacionService.wakeLock;
            if (wakeLock != null) {
                // A 120 s timed acquire renewed each 5 s cycle means the lock lapses on its own
                // about two minutes after the loop ends.
                wakeLock.acquire(120000L);
            }
        } catch (Exception unused) {
        }
        try {
            // Sends only after 15 s since the last send: last at 100000 ms and now 112000 ms gives
            // 12000, which is skipped; LocationReceiver may send sooner when the driver moves.
            if (SystemClock.elapsedRealtime() - this.service.lastSentTime >= 15000L) {
                UbicacionService.sendLocation(this.service);
            }
            if (!this.service.stopping) {
                UbicacionService.pollCurrentRide(this.service);
            }
        } catch (Exception e) {
            // Logged instead of rethrown, so one failed cycle does not stop the rescheduling
            // below.
            Log.w("TaxiServicio", "ciclo: " + e.getMessage());
        }
        if (this.service.stopping) {
            return;
        }
        Handler handler = this.service.handler;
        if (handler != null) {
            // Re-posts this same instance, so the loop keeps a single runnable.
            handler.postDelayed(this, 5000L);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }
}
