/*
 * Tests of UbicacionService and of the bridge calls that start and stop it, against a local
 * Central that accepts one token. A test either goes through MainActivity and the page bridge, or
 * builds the service from the intent TaxiUtils.startLocationService sends, with base pointing at
 * the central. Time is moved with Ayuda.avanzar so the 5 s poller and the background looper run.
 * After each test cerrar destroys any started service and closes the central.
 */
package com.ixlera.conductor.nativo;

import static com.ixlera.conductor.nativo.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;

import app.core.LocationReceiver;
import app.core.TaxiUtils;
import app.core.WebBridge;
import central.Central;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("taxi_nativo", 0);
    /**
     * new Central can throw a checked exception, which is why the otherwise empty constructor
     * declares Exception.
     */
    final Central central = new Central("tok");
    final NotificationManager avisos = app.getSystemService(NotificationManager.class);
    ServiceController<UbicacionService> controller;

    public ServicioTest() throws Exception {
    }

    @After
    public void cerrar() {
        if (controller != null) {
            // destroy runs onDestroy, which removes location updates and quits the background
            // looper before the next test.
            controller.destroy();
        }
        central.close();
    }

    @Test
    public void iniciarConUbicacion() {
        MainActivity a = abrir();
        responder(a, true);
        assertTrue(pagina(a, MainActivity.APP_URL).iniciarServicio("tok", MainActivity.APP_URL));
        idle();
        // The keystore is not there under Robolectric, so the token is kept plain.
        assertEquals("tok", prefs.getString("token", null));
        // base is the page URL's origin without a path.
        assertEquals("https://taxi-conductor.example", prefs.getString("base", null));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UbicacionService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.conductor.nativo.INICIAR", intent.getAction());
    }

    @Test
    public void sinUbicacionElTokenEsperaAlPermiso() {
        MainActivity a = abrir();
        responder(a, false);
        assertFalse(pagina(a, MainActivity.APP_URL).iniciarServicio("tok", MainActivity.APP_URL));
        idle();
        // Without permission the token is held by the activity and no service starts.
        assertEquals("tok", a.pendingGeo.value);
        assertNull(shadowOf(app).getNextStartedService());
        // Granting request 10 clears pendingGeo, saves the parked token and starts the service.
        responder(a, true);
        assertNull(a.pendingGeo);
        assertEquals("tok", prefs.getString("token", null));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void iniciarServicioRechazaTokenYUrlInvalidos() {
        MainActivity a = abrir();
        responder(a, true);
        WebBridge bridge = pagina(a, MainActivity.APP_URL);
        // Null, blank and 4097-character tokens and a URL on another host are all refused; 4096
        // characters is the longest accepted.
        assertFalse(bridge.iniciarServicio(null, MainActivity.APP_URL));
        assertFalse(bridge.iniciarServicio("  ", MainActivity.APP_URL));
        assertFalse(bridge.iniciarServicio("x".repeat(4097), MainActivity.APP_URL));
        assertFalse(bridge.iniciarServicio("tok", "https://otro.example/"));
        assertTrue(bridge.iniciarServicio("x".repeat(4096), MainActivity.APP_URL));
        idle();
        assertEquals("x".repeat(4096), prefs.getString("token", null));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Only the valid call started a service, once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unaPaginaAjenaNoUsaElPuente() throws Exception {
        MainActivity a = abrir();
        responder(a, true);
        prefs.edit().putString("token", "tok").commit();
        WebBridge bridge = pagina(a, "https://otro.example/conductor/");
        // A page from another host gets "{}" and every later bridge call has no effect on prefs,
        // services, dialogs or bar colour.
        assertEquals("{}", bridge.estadoServicio());
        assertFalse(bridge.iniciarServicio("tok", MainActivity.APP_URL));
        bridge.detenerServicio();
        bridge.permisos();
        bridge.colorBarras("#1A2B3C");
        idle();
        assertEquals("tok", prefs.getString("token", null));
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(dialogo());
        assertNotEquals(0xFF1A2B3C, a.getWindow().getStatusBarColor());
    }

    @Test
    public void soloSeConfiaEnHttpsDelHostPropio() {
        assertTrue(TaxiUtils.isAllowedUrl(MainActivity.APP_URL));
        // The explicit default port 443 is accepted like no port.
        assertTrue(TaxiUtils.isAllowedUrl("https://taxi-conductor.example:443/x"));
        // Plain http, port 8443, user info, another host, a host that only begins with the app
        // host, empty, null and a malformed URL are all refused.
        for (String url : new String[]{"http://taxi-conductor.example/", "https://taxi-conductor.example:8443/",
                "https://yo@taxi-conductor.example/", "https://otro.example/", "https://taxi-conductor.example.otro.example/",
                "", null, "https://taxi conductor"}) {
            assertFalse(url, TaxiUtils.isAllowedUrl(url));
        }
    }

    @Test
    public void detenerServicio() {
        MainActivity a = abrir();
        prefs.edit().putString("token", "tok").putString("token_c", "cifrado").putString("base", "b").commit();
        pagina(a, MainActivity.APP_URL).detenerServicio();
        idle();
        // Stopping clears the whole preference file, including token_c and base.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(UbicacionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void estadoDelServicio() throws Exception {
        MainActivity a = abrir();
        responder(a, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        iniciar("tok");
        // permisoSegundoPlano is false because background location is never granted here.
        assertEquals("{\"activo\":true,\"permisoUbicacion\":true,\"permisoSegundoPlano\":false,"
                + "\"notificaciones\":true,\"bateriaSinRestriccion\":true}", pagina(a, MainActivity.APP_URL).estadoServicio());
    }

    @Test
    public void servicioDeUbicacion() throws Exception {
        UbicacionService s = iniciar("tok");
        Notification permanente = shadowOf(s).getLastForegroundNotification();
        assertEquals("servicio", permanente.getChannelId());
        assertEquals("Desconectar", permanente.actions[0].title);
        // One GPS fix at the reference point, zero seconds old.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 0));
        avanzar(s, 15);
        // Fifteen seconds with the same unchanged fix give the central a single position.
        assertEquals(1, central.posiciones.size());
        assertTrue(central.posiciones.get(0).contains("\"lat\":-12.05"));
        central.asignar("c1", "Plaza", "Aeropuerto");
        avanzar(s, 5);
        // The assigned ride rings with notification id 2 on carreras_v1.
        assertEquals("carreras_v1", shadowOf(avisos).getNotification(2).getChannelId());
        Intent abre = shadowOf(shadowOf(avisos).getNotification(2).contentIntent).getSavedIntent();
        // The mask keeps both flags, so the check requires SINGLE_TOP set and CLEAR_TOP not set.
        assertTrue(MainActivity.class.getName().equals(abre.getComponent().getClassName())
                && (abre.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int avisadas = shadowOf(avisos).getAllNotifications().size();
        avanzar(s, 10);
        // Ten more seconds with the same ride id add no notification, since carreraAvisada already
        // matches.
        assertEquals(avisadas, shadowOf(avisos).getAllNotifications().size());
        assertTrue(UbicacionService.running);
    }

    @Test
    public void desconectar() throws Exception {
        UbicacionService s = iniciar("tok");
        Intent desconectar = new Intent(app, UbicacionService.class).setAction("com.example.conductor.nativo.DESCONECTAR");
        central.asignar("c1", "Plaza", "Aeropuerto");
        controller.withIntent(desconectar).startCommand(0, 2);
        avanzar(s, 0);
        // With a ride assigned, the disconnect posts "Sigue conectado" as notification 3 and the
        // service keeps running.
        assertEquals("Sigue conectado", shadowOf(avisos).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(UbicacionService.running);
        central.terminar();
        controller.withIntent(desconectar).startCommand(0, 3);
        avanzar(s, 0);
        // Once the ride has ended the central records the disconnection and the service stops
        // itself.
        assertTrue(central.desconectado);
        assertFalse(UbicacionService.running);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void unTokenRechazadoTerminaElServicioConAviso() {
        // The central only accepts "tok", so the first request gets 401.
        UbicacionService s = iniciar("otro");
        avanzar(s, 0);
        assertFalse(UbicacionService.running);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The 401 ends the service and posts notification 4 on the avisos channel.
        assertEquals("avisos", shadowOf(avisos).getNotification(4).getChannelId());
    }

    @Test
    public void elReceptorPrefiereGpsYEnviaAntesTras30Metros() {
        // The clock is moved a minute forward so fixes aged 31 s and a send 8 s back stay after
        // the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        prefs.edit().putString("token", "tok").putString("base", central.base()).commit();
        // Created but not started: no location updates and no poller, so only direct receptor
        // calls reach the central.
        controller = Robolectric.buildService(UbicacionService.class).create();
        UbicacionService s = controller.get();
        LocationReceiver receptor = new LocationReceiver(s);
        s.lastLocation = fix(LocationManager.GPS_PROVIDER, 0, 10);
        Location red = fix(LocationManager.NETWORK_PROVIDER, 0, 0);
        // A fresh network fix is ignored while the GPS fix is only 10 s old.
        receptor.onLocationChanged(red);
        assertEquals(LocationManager.GPS_PROVIDER, s.lastLocation.getProvider());
        s.lastLocation = fix(LocationManager.GPS_PROVIDER, 0, 31);
        // With the GPS fix 31 s old the network fix replaces it.
        receptor.onLocationChanged(red);
        assertSame(red, s.lastLocation);
        s.lastSentLocation = fix(LocationManager.GPS_PROVIDER, 0, 0);
        long ahora = SystemClock.elapsedRealtime();
        s.lastSentTime = ahora - 3000;
        // 42 m away but only 3 s after the last send: nothing is sent.
        receptor.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 42, 0));
        s.lastSentTime = ahora - 8000;
        // 8 s since the last send but only 20 m away: nothing is sent.
        receptor.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 20, 0));
        assertTrue(central.posiciones.isEmpty());
        // 42 m and 8 s together send at once, without waiting for the poller.
        receptor.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 42, 0));
        assertEquals(1, central.posiciones.size());
    }

    /** The service from the intent that TaxiUtils sends, against the central. */
    UbicacionService iniciar(String token) {
        conceder(UBICACION);
        prefs.edit().putString("token", token).putString("base", central.base()).commit();
        TaxiUtils.startLocationService(app);
        // The service runs on the exact intent startLocationService sent, including its INICIAR
        // action.
        controller = Robolectric.buildService(UbicacionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    /** A fix metros north of a fixed point, segundos old. */
    static Location fix(String proveedor, double metros, int segundos) {
        Location location = new Location(proveedor);
        // metros becomes a latitude offset; 42 m moves the fix about 0.00038 degrees north of
        // -12.05.
        location.setLatitude(-12.05 + metros / 111195);
        location.setLongitude(-77.04);
        // The fix's age is set by moving its elapsed-realtime stamp back by segundos seconds.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - segundos * 1_000_000_000L);
        return location;
    }
}
