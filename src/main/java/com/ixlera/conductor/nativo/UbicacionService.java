/*
 * Foreground service that sends the driver's location to the central while connected. INICIAR
 * goes foreground, listens to GPS and network fixes through LocationReceiver and runs
 * LocationPoller every 5 s on a background looper, which sends the position and polls the
 * current ride. DESCONECTAR asks the central through ActivityTask mode 0. Requests go to the
 * "base" preference with the token that TaxiUtils.saveToken stored; a 401 ends the service with
 * a notice.
 */
package com.ixlera.conductor.nativo;

import app.core.ActivityTask;
import app.core.ForegroundHelper;
import app.core.HttpResult;
import app.core.LocationPoller;
import app.core.LocationReceiver;
import app.core.TaxiUtils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import com.ixlera.conductor.R;

import kotlin.io.ByteStreamsKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class UbicacionService extends Service {

    /** True while the service is connected; estadoServicio reports it as "activo". */
    public static volatile boolean running;
    public volatile boolean stopping;
    public PowerManager.WakeLock wakeLock;
    /** elapsedRealtime of the last accepted send. */
    public volatile long lastSentTime;
    public volatile Location lastLocation;
    public volatile Location lastSentLocation;
    /** Background looper: LocationPoller, LocationReceiver and ActivityTask do network I/O here. */
    public Handler handler;
    public LocationReceiver receptor;
    /** Id of the last ride notified, so each assigned ride rings once. */
    public String carreraAvisada;

    @Override
    public final void onCreate() {
        super.onCreate();
        HandlerThread hilo = new HandlerThread("TaxiServicio");
        hilo.start();
        handler = new Handler(hilo.getLooper());
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.conductor.nativo.DESCONECTAR".equals(intent.getAction())) {
            handler.post(new ActivityTask(this, 0));
            return START_NOT_STICKY;
        }
        Notification aviso = TaxiUtils.buildOngoingNotification(this, "Conectado: enviando su ubicación");
        // The foreground service type argument exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundHelper.startForegroundLocation(this, aviso);
        } else {
            startForeground(1, aviso);
        }
        if (running && !stopping) {
            return START_STICKY;
        }
        stopping = false;
        running = true;
        receptor = new LocationReceiver(this);
        LocationManager locationManager = getSystemService(LocationManager.class);
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(proveedor, 5000L, 0f, receptor, handler.getLooper());
            } catch (Exception e) {
                // Sin permiso o sin ese proveedor: sigue con el otro.
            }
        }
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taxi:ubicacion");
        wakeLock.setReferenceCounted(false);
        handler.post(new LocationPoller(this));
        return START_STICKY;
    }

    /** Sends lastLocation; on success records when and what was sent. */
    public static void sendLocation(UbicacionService service) {
        Location location = service.lastLocation;
        if (location == null) {
            return;
        }
        String body;
        try {
            body = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                    .put("precision", location.getAccuracy()).put("proveedor", location.getProvider()).toString();
        } catch (JSONException e) {
            return;
        }
        if (service.request("POST", "/conductor/ubicacion", body).status / 100 == 2) {
            service.lastSentTime = SystemClock.elapsedRealtime();
            service.lastSentLocation = location;
        }
    }

    /** Asks for the current ride; a ride not notified before rings on carreras_v1. */
    public static void pollCurrentRide(UbicacionService service) throws JSONException {
        HttpResult result = service.request("GET", "/conductor/carrera", null);
        if (result.status != 200) {
            return;
        }
        JSONObject carrera = new JSONObject(result.body);
        String id = carrera.optString("id");
        if (id.equals(service.carreraAvisada)) {
            return;
        }
        service.carreraAvisada = id;
        String texto = carrera.optString("origen") + " → " + carrera.optString("destino");
        Notification.Builder builder = TaxiUtils.createBuilder(service, "carreras_v1");
        builder.setSmallIcon(R.drawable.ic_stat_taxi);
        builder.setContentTitle("Nueva carrera asignada");
        builder.setContentText(texto);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setAutoCancel(true);
        builder.setContentIntent(TaxiUtils.createContentIntent(service));
        TaxiUtils.notifySafely(service, 2, builder.build());
    }

    /** JSON request to the base preference plus path with the session token; status 0 if it fails. */
    public final HttpResult request(String method, String path, String body) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("taxi_nativo", MODE_PRIVATE);
        HttpResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString("base", "") + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token(prefs));
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] leido = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    leido = ByteStreamsKt.readBytes(stream);
                }
            }
            result = new HttpResult(status, new String(leido, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new HttpResult(0, "");
        }
        if (result.status == 401) {
            shutdown("Sesión cerrada", "La central no reconoce su sesión. Vuelva a conectarse desde la app.", true);
        }
        return result;
    }

    /** token_c decrypted (IV first, as TaxiUtils.saveToken writes it), else the plain token. */
    private static String token(SharedPreferences prefs) {
        String cifrado = prefs.getString("token_c", null);
        if (cifrado != null) {
            try {
                byte[] datos = Base64.decode(cifrado, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, TaxiUtils.getOrCreateKey(), new GCMParameterSpec(128, datos, 0, 12));
                return new String(cipher.doFinal(datos, 12, datos.length - 12), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Falls back to the plain token below.
            }
        }
        return prefs.getString("token", "");
    }

    /** Ends the service; notify posts title and text on the avisos channel. */
    public final void shutdown(String title, String text, boolean notify) {
        detener();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        if (notify) {
            TaxiUtils.notifySafely(this, 4, TaxiUtils.buildNotification(this, title, text));
        }
    }

    private void detener() {
        stopping = true;
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (receptor != null) {
            getSystemService(LocationManager.class).removeUpdates(receptor);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public final void onDestroy() {
        detener();
        handler.getLooper().quitSafely();
        super.onDestroy();
    }
}
