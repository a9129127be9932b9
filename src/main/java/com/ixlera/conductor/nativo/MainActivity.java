/*
 * Hosts the driver web app in a full-screen WebView that exposes a JavaScript bridge named
 * AndroidTaxi, and links that page to native features: file picking, camera capture, geolocation
 * and permission prompts. Pending requests are kept in fields (geoCallback, pendingGeo,
 * pendingPermission, filePathCallback, cameraFile) between the call that opens a system dialog and
 * the callback that ends it (onRequestPermissionsResult or onActivityResult), and each callback
 * clears them after use. Permissions are asked in a chain: fine location and notifications first,
 * then background location, then the battery optimization exemption. A network callback is
 * registered in onStart and removed in onStop, and a saved crash log is shown once on startup.
 */
package com.ixlera.conductor.nativo;

import app.core.ActivityHolder;
import app.core.BackgroundClickListener;
import app.core.CopyErrorListener;
import app.core.CrashLogHandler;
import app.core.InsetsListener;
import app.core.NetworkMonitor;
import app.core.NotificationHelper;
import app.core.PermissionClickListener;
import app.core.TaxiChromeClient;
import app.core.TaxiUtils;
import app.core.TaxiWebViewClient;
import app.core.WebBridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.state.GeoPermissionState;

import kotlin.text.StringsKt;

import text.QuoteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class MainActivity extends Activity {

    /** Destino principal de la PWA. */
    static final String APP_URL = "https://taxi-conductor.example/conductor/";

    /**
     * Static and volatile so code on other threads can read it; true only between onResume and
     * onPause of an instance.
     */
    public static volatile boolean enForeground;
    public WebView web;
    /**
     * Set to true whenever the offline page is rendered.
     */
    public boolean paginaOffline;
    public NetworkMonitor vigia;
    /**
     * Geolocation callback and origin waiting on the location request (code 10); both are answered
     * and cleared there.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    /**
     * When fine location is granted, its token is saved before the location service starts.
     */
    public GeoPermissionState pendingGeo;
    /**
     * Only when this is true does a location grant go on to the background-location prompt.
     */
    public boolean avisoUbicacionMostrado;
    /**
     * Limits the battery dialog to one showing per activity instance, unless justGranted forces
     * it.
     */
    public boolean avisoBateriaMostrado;
    /**
     * WebView media request waiting for the camera permission result (code 14 handles files, 13
     * handles this).
     */
    public PermissionRequest pendingPermission;
    /**
     * Pending file chooser reply and its parameters; every completion path nulls both and then
     * calls the callback once with a result or null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Output file and URI of the latest camera intent, read in onActivityResult when the picker
     * returns no data.
     */
    public File cameraFile;
    public Uri cameraUri;
    /**
     * Emptied when the offline page replaces the web content.
     */
    public volatile String ultimaWebUrl = "";
    public final TaxiWebViewClient webViewClient = new TaxiWebViewClient(this);
    public final TaxiChromeClient chromeClient = new TaxiChromeClient(this);

    /**
     * Static and given the activity explicitly, so callers outside the instance can switch it to
     * offline mode; the page's only link leads back to APP_URL.
     */
    public static final void mostrarPaginaOffline(MainActivity activity, WebView webView) {
        activity.paginaOffline = true;
        activity.ultimaWebUrl = "";
        // La URL va dentro del atributo href entre comillas.
        String safeUrl = QuoteHelper.sanitize(APP_URL, "'");
        // A second pass for double quotes, since the href attribute below is delimited by them.
        String href = QuoteHelper.sanitize(safeUrl, "\"");
        StringBuilder sb = new StringBuilder();
        sb.append("\n<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<style>\n  html,body{margin:0;height:100%;background:#F44F1E;color:#151515;font-family:'Nunito Sans',system-ui,sans-serif}\n  main{min-height:100%;display:flex;flex-direction:column;align-items:center;justify-content:center;text-align:center;padding:32px 28px;box-sizing:border-box}\n  h1{font-size:3.2rem;font-weight:900;letter-spacing:-.04em;margin:0 0 18px}\n  h2{font-size:1.35rem;margin:0 0 8px}\n  p{font-size:1.05rem;line-height:1.45;margin:0 0 28px;max-width:22rem}\n  a{display:inline-block;background:#151515;color:#fff;padding:16px 34px;border-radius:14px;text-decoration:none;font-weight:800;font-size:1.05rem}\n</style></head><body><main>\n<h1>vialto</h1>\n<h2>Sin conexión</h2>\n<p>No se pudo abrir Vialto Conductor. Revise su internet; se reintenta sola al volver la conexión.</p>\n<a href=\"");
        sb.append(href);
        sb.append("\">Reintentar</a>\n</main></body></html>");
        // With a null base URL the page has no origin of its own, so the absolute href makes the
        // retry link a normal navigation to APP_URL.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }

    /**
     * Opens this app's details screen in system settings; if no activity can take the intent, the
     * exception is swallowed and nothing happens.
     */
    public final void abrirAjustesApp() {
        try {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
        }
    }

    /**
     * Builds the picker intent and starts it with request code 21, whose result onActivityResult
     * handles. conCamara decides whether a camera intent is made at all; if the page asks for
     * capture and one exists, the camera opens directly, otherwise a chooser is shown with the
     * camera as an extra first option.
     */
    public final void openFileChooser(WebChromeClient.FileChooserParams params, boolean conCamara) {
        try {
            Intent requestIntent;
            Intent camara = conCamara ? crearIntentCamara() : null;
            if (params.isCaptureEnabled() && camara != null) {
                requestIntent = camara;
            } else {
                Intent intentoBase;
                try {
                    // createIntent can throw; the fallback accepts any openable content of any
                    // type.
                    intentoBase = params.createIntent();
                } catch (Exception e) {
                    intentoBase = new Intent("android.intent.action.GET_CONTENT")
                            .addCategory("android.intent.category.OPENABLE").setType("*/*");
                }
                CharSequence titulo = params.getTitle();
                Intent chooser = Intent.createChooser(intentoBase, titulo == null ? "Elegir archivo" : titulo);
                if (camara != null) {
                    // EXTRA_INITIAL_INTENTS places the camera at the top of the chooser, next to
                    // the file apps.
                    chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{camara});
                }
                requestIntent = chooser;
            }
            startActivityForResult(requestIntent, 21);
        } catch (Exception e) {
            // If starting fails, the callback is read, the fields are cleared, and the page gets
            // null so it is not left waiting.
            ValueCallback<Uri[]> callback = filePathCallback;
            filePathCallback = null;
            fileChooserParams = null;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * Keeps a single capture file in cache/fotos: earlier files are deleted, an empty timestamped
     * .jpg is created, and the camera is told to write into it through the URI from
     * TaxiUtils.buildFileUri. On any exception both camera fields are reset and null is returned,
     * which openFileChooser treats as no camera.
     */
    public final Intent crearIntentCamara() {
        try {
            File dirCache = new File(getCacheDir(), "fotos");
            dirCache.mkdirs();
            File[] anteriores = dirCache.listFiles();
            if (anteriores != null) {
                for (File anterior : anteriores) {
                    anterior.delete();
                }
            }
            File nuevoArchivo = new File(dirCache, "foto_" + System.currentTimeMillis() + ".jpg");
            nuevoArchivo.createNewFile();
            Uri uri = TaxiUtils.buildFileUri(this, nuevoArchivo);
            cameraFile = nuevoArchivo;
            cameraUri = uri;
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("output", uri);
            // Grant flags apply to URIs in the ClipData, so putting the output URI there gives the
            // camera app access to it.
            intent.setClipData(ClipData.newRawUri("", uri));
            // Permiso de lectura y escritura sobre la URI para la app de cámara.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (Exception e) {
            cameraFile = null;
            cameraUri = null;
            return null;
        }
    }

    /**
     * Shown only while the activity is not finishing and the app is not yet exempt from battery
     * optimizations. Then justGranted forces it; otherwise it needs both that it hasn't been shown
     * in this instance and that bateria_no_mostrar is unset. Example: justGranted false with
     * avisoBateriaMostrado true shows nothing, while justGranted true shows it even if the
     * preference is set.
     */
    public final void showBatteryPrompt(boolean justGranted) {
        if (!isFinishing() && !getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())
                && (justGranted || !avisoBateriaMostrado && !getApplicationContext().getSharedPreferences("taxi_nativo", MODE_PRIVATE)
                .getBoolean("bateria_no_mostrar", false))) {
            avisoBateriaMostrado = true;
            new AlertDialog.Builder(this).setTitle("Sin ahorro de batería")
                    .setMessage("Muchos teléfonos (Xiaomi, Samsung, Huawei, Oppo...) cierran las apps en segundo plano para ahorrar batería y así dejarían de llegarle carreras.\n\nToque \"Abrir ajustes\", busque \"Taxi Conductor\" y elija \"No optimizar\" / \"Sin restricciones\". En Xiaomi active también \"Inicio automático\".")
                    .setPositiveButton("Abrir ajustes", new PermissionClickListener(this, 0))
                    .setNeutralButton("No volver a preguntar", new PermissionClickListener(this, 1))
                    .setNegativeButton("Ahora no", null)
                    .show();
        }
    }

    /**
     * Shows a non-cancelable dialog when background location is missing and either justGranted is
     * true or the user hasn't declined before (bg_rechazado); both side buttons get justGranted.
     * In every other case it goes straight to the battery prompt.
     */
    public final void requestBackgroundPermission(boolean justGranted) {
        if (isFinishing()) {
            return;
        }
        if (!hasBackgroundLocationPermission() && (justGranted
                || !getApplicationContext().getSharedPreferences("taxi_nativo", MODE_PRIVATE).getBoolean("bg_rechazado", false))) {
            new AlertDialog.Builder(this).setTitle("Ubicación todo el tiempo")
                    .setMessage("Para recibir carreras con la pantalla apagada o con otra app abierta, la central necesita saber dónde está aunque no esté mirando esta app.\n\nEn la siguiente pantalla elija \"Permitir todo el tiempo\". Solo se usa mientras esté conectado (verá una notificación permanente) y se deja de enviar al desconectarse.")
                    .setPositiveButton("Continuar", new PermissionClickListener(this, 2))
                    .setNeutralButton("Abrir ajustes",
                            new BackgroundClickListener(this, justGranted, 0))
                    .setNegativeButton("Ahora no",
                            new BackgroundClickListener(this, justGranted, 1))
                    .setCancelable(false).show();
            return;
        }
        // Ya la tiene (o la rechazó antes): sigue con el aviso de batería si corresponde.
        showBatteryPrompt(justGranted);
    }

    /**
     * Fine and coarse location are requested together; results come back under code 10. When
     * nothing is missing, the chain goes on to the background step only if despuesDeNotificaciones
     * is true; onCreate passes false.
     */
    public final void pedirPermisosFaltantes(boolean despuesDeNotificaciones) {
        ArrayList<String> request = new ArrayList<>();
        if (!hasLocationPermission()) {
            request.add("android.permission.ACCESS_FINE_LOCATION");
            request.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        if (!hasNotificationPermission()) {
            request.add("android.permission.POST_NOTIFICATIONS");
        }
        if (request.isEmpty()) {
            // Ya tenía todo: seguir con la de fondo y el aviso de batería.
            if (despuesDeNotificaciones) {
                requestBackgroundPermission(false);
            }
            return;
        }
        requestPermissions(request.toArray(new String[0]), 10);
    }

    public final boolean hasCameraPermission() {
        return checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems count as
        // granted.
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasBackgroundLocationPermission() {
        // Before API 29 background location is not a separate permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 29 || checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasLocationPermission() {
        // Only fine location counts; a coarse-only grant is treated as missing.
        return checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21) {
            Uri[] results;
            // Any result other than RESULT_OK, such as a cancel, answers the page with null.
            if (resultCode == RESULT_OK) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                // A camera that wrote into its output URI usually returns no data, so parseResult
                // gives null here.
                if (results == null || results.length == 0) {
                    // Sin resultado del selector: usa la foto tomada con la cámara, si hay.
                    File localFoto = cameraFile;
                    Uri localUri = cameraUri;
                    // A zero-length file means the camera never wrote to it, so it is not
                    // returned.
                    if (localFoto != null && localUri != null && localFoto.length() > 0L) {
                        results = new Uri[]{localUri};
                    } else {
                        results = null;
                    }
                }
            } else {
                results = null;
            }
            // Cleared before invoking so a new chooser opened from the callback starts with fresh
            // state.
            ValueCallback<Uri[]> callback = filePathCallback;
            filePathCallback = null;
            fileChooserParams = null;
            if (callback != null) {
                callback.onReceiveValue(results);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back moves through the page history first and leaves the activity only when there is
        // none.
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context applicationContext = getApplicationContext();
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash handler gets the previous default handler and is installed before any other
        // setup can fail.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(applicationContext, originalHandler));
        // Created here because onStart uses vigia immediately after onCreate.
        vigia = new NetworkMonitor(this, new ActivityHolder(this));
        TaxiUtils.createNotificationChannels(this);
        FrameLayout layout = new FrameLayout(this);
        layout.setOnApplyWindowInsetsListener(new InsetsListener());
        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#F44F1E"));
        layout.setBackgroundColor(Color.parseColor("#F44F1E"));
        layout.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // http resources are blocked on https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // File and content URL access are turned off for the web content.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSaveFormData(false);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationHelper.enableSafeBrowsing(settings);
        }

        String userAgentString = settings.getUserAgentString();
        String appVersion = "1.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28; older systems use the int versionCode.
            long longVersionCode = sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // Example: versionName "2.3" and code 45 give the suffix " TaxiConductorNativo/2.3
            // (45)"; if the lookup fails, "1.0" is used.
            appVersion = packageInfo.versionName + " (" + longVersionCode + ")";
        } catch (Exception exception) {
        }
        settings.setUserAgentString(userAgentString + " TaxiConductorNativo/" + appVersion);
        // The page's JavaScript reaches the bridge as window.AndroidTaxi.
        web.addJavascriptInterface(new WebBridge(this), "AndroidTaxi");
        web.setWebViewClient(webViewClient);
        web.setWebChromeClient(chromeClient);
        // After a recreation the saved WebView state is restored instead of loading APP_URL again;
        // a bundle without it (a dead renderer saves none) loads APP_URL.
        if (bundle == null || web.restoreState(bundle) == null) {
            web.loadUrl(APP_URL);
        }

        // Si la app se cerró por un error, lo muestra una vez y borra el registro.
        File archivoCrash = new File(getApplicationContext().getFilesDir(), "ultimo_error.txt");
        if (archivoCrash.exists()) {
            String lastError;
            try (InputStreamReader inputStreamReader =
                         new InputStreamReader(new FileInputStream(archivoCrash), StandardCharsets.UTF_8)) {
                StringBuilder contenido = new StringBuilder();
                char[] buffer = new char[8192];
                int leidos;
                while ((leidos = inputStreamReader.read(buffer)) != -1) {
                    contenido.append(buffer, 0, leidos);
                }
                lastError = contenido.toString();
            } catch (Exception e) {
                lastError = "";
            }
            // The file is deleted even when reading failed, so each crash log leads to at most one
            // dialog; blank content shows nothing.
            archivoCrash.delete();
            if (!StringsKt.isBlank(lastError)) {
                // The message is cut with StringsKt.take at 1800, while the Copiar button
                // receives the full text.
                new AlertDialog.Builder(this).setTitle("La app se cerró por un error")
                        .setMessage(StringsKt.take(lastError, 1800))
                        .setPositiveButton("Copiar", new CopyErrorListener(this, lastError))
                        .setNegativeButton("Cerrar", null)
                        .show();
            }
        }
        // Pide solo la ubicación y las notificaciones; la ubicación de fondo y el aviso de
        // batería se piden después.
        pedirPermisosFaltantes(false);
    }

    @Override
    public final void onDestroy() {
        // The bridge is removed before destroy so the page can no longer reach the activity.
        web.removeJavascriptInterface("AndroidTaxi");
        web.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        enForeground = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                boolean tienePrecisa = hasLocationPermission();
                GeolocationPermissions.Callback callback = geoCallback;
                if (callback != null) {
                    // retain is false, so the page's origin is asked again on its next geolocation
                    // request.
                    callback.invoke(geoOrigin, tienePrecisa, false);
                }
                geoCallback = null;
                geoOrigin = null;
                if (tienePrecisa) {
                    GeoPermissionState state = pendingGeo;
                    pendingGeo = null;
                    if (state != null) {
                        // The token is saved for the web origin before the location service
                        // starts.
                        TaxiUtils.saveToken(this, state.value, "https://taxi-conductor.example");
                        TaxiUtils.startLocationService(this);
                    }
                }
                // The chain goes on to background location only after the location notice has been
                // shown.
                if (avisoUbicacionMostrado && tienePrecisa) {
                    requestBackgroundPermission(false);
                }
                break;
            }
            case 11:
                // A refusal is stored in bg_rechazado, so requestBackgroundPermission skips its
                // dialog unless justGranted; the battery prompt follows either way.
                if (!hasBackgroundLocationPermission()) {
                    // Recuerda que rechazó la ubicación de fondo para no volver a insistir.
                    getApplicationContext().getSharedPreferences("taxi_nativo", MODE_PRIVATE).edit()
                            .putBoolean("bg_rechazado", true).apply();
                }
                showBatteryPrompt(false);
                return;
            case 13: {
                PermissionRequest request = pendingPermission;
                pendingPermission = null;
                if (hasCameraPermission()) {
                    if (request != null) {
                        // Only video capture is granted, even if the page asked for more
                        // resources.
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    }
                } else if (request != null) {
                    request.deny();
                }
                break;
            }
            case 14: {
                WebChromeClient.FileChooserParams params = fileChooserParams;
                // If the chooser parameters are gone, the page is answered with null; otherwise
                // the chooser reopens, with the camera only if permission is now granted.
                if (params == null) {
                    ValueCallback<Uri[]> callback2 = filePathCallback;
                    filePathCallback = null;
                    fileChooserParams = null;
                    if (callback2 != null) {
                        callback2.onReceiveValue(null);
                    }
                    break;
                }
                openFileChooser(params, hasCameraPermission());
                return;
            }
            default:
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        enForeground = true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        NetworkMonitor vigia = this.vigia;
        // The flag prevents double registration; if registering throws, it stays false and the
        // next onStart tries again.
        if (!vigia.registered) {
            try {
                vigia.connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), vigia.networkCallback);
                vigia.registered = true;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onStop() {
        NetworkMonitor vigia = this.vigia;
        if (vigia.registered) {
            try {
                vigia.connectivityManager.unregisterNetworkCallback(vigia.networkCallback);
            } catch (Exception e) {
            }
            // Reset even if unregistering threw, so the next onStart registers again.
            vigia.registered = false;
        }
        super.onStop();
    }
}
