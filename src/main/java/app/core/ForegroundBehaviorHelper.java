/*
 * Sets the builder's foreground service behaviour; the shown caller invokes it only on API 31 or
 * higher.
 */
package app.core;

import android.app.Notification;

public abstract class ForegroundBehaviorHelper {
    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
