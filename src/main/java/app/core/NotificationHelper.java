/*
 * Small static wrappers for notification channel setup, builder creation and foreground service
 * start. TaxiUtils uses them to configure three channels: each create method returns a fresh
 * channel with a fixed id, then the matching description and flags are applied before it is
 * registered with the NotificationManager. TaxiUtils calls the channel, builder and service
 * methods only after checking for API level 26 or higher.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

public abstract class NotificationHelper {
    public static void initChannels() {
    }

    public static void setConnectionDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Aviso permanente mientras está conectado y enviando su ubicación");
    }

    public static Notification.Builder createChannelBuilder(Context context, String channelId) {
        // TaxiUtils passes "avisos" or "servicio", both of which
        // createNotificationChannels registers.
        return new Notification.Builder(context, channelId);
    }

    public static void startService(Context context, Intent intent) {
        // A service started this way must promote itself with startForeground shortly afterwards,
        // or the system stops it.
        context.startForegroundService(intent);
    }

    public static void enableSafeBrowsing(WebSettings webSettings) {
        webSettings.setSafeBrowsingEnabled(true);
    }

    public static NotificationChannel createRaceChannel() {
        // Notifications must name the id "carreras_v1" to use this channel. The app cannot change
        // a registered channel's sound and vibration later, so changing them means registering
        // under a different id.
        return new NotificationChannel("carreras_v1", "Carreras nuevas", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setLockscreenPublic(NotificationChannel notificationChannel) {
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel("servicio", "Conexión del conductor", NotificationManager.IMPORTANCE_LOW);
    }

    public static void disableBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void setRaceDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Avisa con sonido y vibración cuando se le asigna una carrera");
    }

    public static void setSessionDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Avisos sobre su sesión o conexión");
    }

    public static NotificationChannel createNoticesChannel() {
        return new NotificationChannel("avisos", "Avisos", NotificationManager.IMPORTANCE_DEFAULT);
    }
}
