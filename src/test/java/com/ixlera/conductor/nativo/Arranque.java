/*
 * The start, not a test: Robolectric plays the Android system and the WebView, the central in
 * stubs/ runs on 127.0.0.1, and the app's own classes do the rest. Run it with
 * mvn -q test -Dtest=Arranque
 */
package com.ixlera.conductor.nativo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.core.WebBridge;
import central.Central;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The central accepts only this token; try-with-resources shuts it down when the run ends.
        try (Central central = new Central("token-de-prueba")) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The bridge answers only once a page of the app's own host has finished loading.
            activity.webViewClient.onPageFinished(activity.web, MainActivity.APP_URL);
            System.out.println("WebView cargó: " + shadowOf(activity.web).getLastLoadedUrl());
            System.out.println("User agent: " + activity.web.getSettings().getUserAgentString());
            WebBridge bridge = (WebBridge) shadowOf(activity.web).getJavascriptInterface("AndroidTaxi");
            // Location was asked for but not yet answered, so this prints false and the token
            // waits in pendingGeo.
            System.out.println("iniciarServicio: " + bridge.iniciarServicio("token-de-prueba", MainActivity.APP_URL));
            shadowOf(Looper.getMainLooper()).idle();
            // The system dialog: the driver allows location and notifications.
            Ayuda.responder(activity, true);
            // The intent that the grant sent is replayed by hand into a service controller.
            Intent intent = shadowOf(app).getNextStartedService();
            // base must point at the local central before startCommand, since the poller it posts
            // reads base on every request.
            app.getSharedPreferences("taxi_nativo", 0).edit().putString("base", central.base()).commit();
            ServiceController<UbicacionService> controller =
                    Robolectric.buildService(UbicacionService.class, intent).create().startCommand(0, 1);
            UbicacionService service = controller.get();
            Notification permanente = shadowOf(service).getLastForegroundNotification();
            System.out.println("Notificación permanente [" + permanente.getChannelId() + "]: "
                    + permanente.extras.getCharSequence(Notification.EXTRA_TITLE) + " (" + permanente.actions[0].title + ")");
            System.out.println("estadoServicio: " + bridge.estadoServicio());
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            // Four points moving from about 11 metres to about 100 metres away from the first, so
            // the printed list shows which fixes were sent.
            double[][] puntos = {{-12.0464, -77.0428}, {-12.0464, -77.0427}, {-12.0460, -77.0428}, {-12.0455, -77.0428}};
            for (double[] punto : puntos) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(punto[0]);
                location.setLongitude(punto[1]);
                location.setAccuracy(5f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(location);
                // Eight seconds per fix is longer than the 5 s poller period, so at least one poll
                // runs after each fix.
                Ayuda.avanzar(service, 8);
            }
            central.asignar("c-17", "Av. Arequipa 1200", "Miraflores");
            // Five seconds give the poller time to fetch the assigned ride and post its
            // notification.
            Ayuda.avanzar(service, 5);
            Intent desconectar = new Intent(app, UbicacionService.class).setAction("com.example.conductor.nativo.DESCONECTAR");
            // Desconectar with a ride still assigned leaves the service running.
            controller.withIntent(desconectar).startCommand(0, 2);
            // Zero seconds only drains the background looper, where the disconnect request runs.
            Ayuda.avanzar(service, 0);
            System.out.println("Tras Desconectar con carrera: activo=" + UbicacionService.running);
            central.terminar();
            // After the ride ends the same action stops the service and the central records the
            // disconnection.
            controller.withIntent(desconectar).startCommand(0, 3);
            Ayuda.avanzar(service, 0);
            System.out.println("Tras Desconectar sin carrera: activo=" + UbicacionService.running
                    + ", la central registró la desconexión: " + central.desconectado);
            System.out.println("Posiciones recibidas por la central:");
            central.posiciones.forEach(p -> System.out.println("  " + p));
            System.out.println("Notificaciones:");
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            System.out.println("estadoServicio: " + bridge.estadoServicio());
            // Stopping from the page stops the service and clears the saved session, which the
            // last line prints.
            bridge.detenerServicio();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Tras detenerServicio: servicio detenido=" + (shadowOf(app).getNextStoppedService() != null)
                    + ", sesión guardada=" + app.getSharedPreferences("taxi_nativo", 0).getAll());
        }
    }
}
