/*
 * Robolectric tests of MainActivity as a whole. Each test opens the activity with Ayuda.abrir,
 * hands it what the WebView or the system would deliver (load errors, finished pages, permission
 * answers, network callbacks, insets) and checks the visible result. The main looper is drained
 * with idle after any step that posts work, because reloads, dialogs, colours and the recreated
 * activity appear only then. Preferences are read back from the "taxi_nativo" file, and the crash
 * report from the app's files directory.
 */
package com.ixlera.conductor.nativo;

import static com.ixlera.conductor.nativo.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;

import app.core.CrashLogHandler;
import app.core.InsetsListener;
import app.core.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void abrirLaApp() {
        MainActivity a = abrir();
        assertEquals(MainActivity.APP_URL, shadowOf(a.web).getLastLoadedUrl());
        // Only the suffix is checked, so the WebView's own default part of the user agent can
        // vary.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" TaxiConductorNativo/1.0 (1)"));
        assertTrue(shadowOf(a.web).getJavascriptInterface("AndroidTaxi") instanceof WebBridge);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // All three notification channels must already exist once the activity is open, before any
        // service or ride notification is posted.
        for (String canal : new String[]{"servicio", "carreras_v1", "avisos"}) {
            assertNotNull(canal, nm.getNotificationChannel(canal));
        }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);
        // Opening the activity already asks for location with request code 10; the later tests
        // answer that request through Ayuda.responder.
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void paginaOfflineYVuelta() {
        MainActivity a = abrir();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // onStart has registered the monitor's callback, which onStop removes again at the end of
        // this test.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(a.vigia.networkCallback));
        // A main-frame error is enough to switch to the offline page; the error object itself is
        // null here.
        a.webViewClient.onReceivedError(a.web, peticion(MainActivity.APP_URL, true), null);
        assertTrue(a.paginaOffline);
        // The offline page links back to APP_URL, so the driver can retry by hand.
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data
                .contains("<a href=\"" + MainActivity.APP_URL + "\">Reintentar</a>"));
        // A network reported with NET_CAPABILITY_VALIDATED is the signal that brings the app page
        // back.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Loading about:blank first makes it visible whether the callback loads APP_URL again.
        a.web.loadUrl("about:blank");
        a.vigia.networkCallback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        // The watcher posts to a main-looper handler, so nothing is reloaded until the looper is
        // drained.
        idle();
        assertEquals(MainActivity.APP_URL, shadowOf(a.web).getLastLoadedUrl());
        // A second validated callback leaves about:blank in place, so the page is restored once
        // per offline page, not on every capability change.
        a.web.loadUrl("about:blank");
        a.vigia.networkCallback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        idle();
        assertEquals("about:blank", shadowOf(a.web).getLastLoadedUrl());
        a.onStop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void soloErroresDelMarcoPrincipalYDe500Arriba() {
        MainActivity a = abrir();
        // A failed sub-resource (not the main frame) must not replace the page.
        a.webViewClient.onReceivedError(a.web, peticion(MainActivity.APP_URL + "logo.png", false), null);
        // A 404 on the main frame does not count as offline either.
        a.webViewClient.onReceivedHttpError(a.web, peticion(MainActivity.APP_URL, true),
                new WebResourceResponse("text/html", "utf-8", 404, "No", null, null));
        assertFalse(a.paginaOffline);
        // A 503 on the main frame does: HTTP errors count only from 500 up.
        a.webViewClient.onReceivedHttpError(a.web, peticion(MainActivity.APP_URL, true),
                new WebResourceResponse("text/html", "utf-8", 503, "Caido", null, null));
        assertTrue(a.paginaOffline);
    }

    @Test
    public void informeDeCierre() throws Exception {
        // The 3000-character message makes the report longer than the dialog shows, so truncation
        // and the full copy can both be checked.
        new CrashLogHandler(app, null).uncaughtException(Thread.currentThread(), new IllegalStateException("x".repeat(3000)));
        File archivo = new File(app.getFilesDir(), "ultimo_error.txt");
        String texto = Files.readString(archivo.toPath());
        assertTrue(texto.startsWith("hilo: "));
        // Opening the activity afterwards finds the report file and shows it in a dialog.
        abrir();
        AlertDialog d = dialogo();
        // The dialog shows only the first 1800 characters of the report.
        assertEquals(texto.substring(0, 1800), shadowOf(d).getMessage().toString());
        // The positive button copies the whole report, not the 1800 shown, to the clipboard.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(texto, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The report file is gone after it has been shown, so the same crash is not reported
        // twice.
        assertFalse(archivo.exists());
    }

    @Test
    public void cadenaDePermisos() {
        MainActivity a = abrir();
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        responder(a, true);
        // Once the page asks for permissions through the bridge, the background-location
        // explanation dialog is shown.
        pagina(a, MainActivity.APP_URL).permisos();
        idle();
        AlertDialog fondo = dialogo();
        fondo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button leads to the system request with code 11.
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        // Refusing code 11 stores bg_rechazado and moves on to a second dialog about the battery.
        responder(a, false);
        assertTrue(app.getSharedPreferences("taxi_nativo", 0).getBoolean("bg_rechazado", false));
        AlertDialog bateria = dialogo();
        assertNotSame(fondo, bateria);
        // The neutral button stores bateria_no_mostrar so the battery dialog is not offered again.
        bateria.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(app.getSharedPreferences("taxi_nativo", 0).getBoolean("bateria_no_mostrar", false));
    }

    @Test
    public void rechazosGuardadosSaltanSusDialogos() {
        MainActivity a = abrir();
        // Location is granted directly, with no system request for the activity to answer.
        conceder(UBICACION);
        a.requestBackgroundPermission(false);
        // The negative button of the background dialog stores the same refusal flag as refusing
        // the system request.
        dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.getSharedPreferences("taxi_nativo", 0).getBoolean("bg_rechazado", false));
        AlertDialog bateria = dialogo();
        bateria.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The shown-flag is reset but the stored opt-out is set, so only the stored preference can
        // keep the battery dialog away.
        a.avisoBateriaMostrado = false;
        app.getSharedPreferences("taxi_nativo", 0).edit().putBoolean("bateria_no_mostrar", true).commit();
        a.requestBackgroundPermission(false);
        // The latest dialog is still the old one, so both stored refusals suppressed their
        // dialogs.
        assertSame(bateria, dialogo());
        a.requestBackgroundPermission(true);
        // With true a new dialog appears despite both stored refusals.
        assertNotSame(bateria, dialogo());
    }

    @Test
    public void colorDeBarras() {
        MainActivity a = abrir();
        WebBridge bridge = pagina(a, MainActivity.APP_URL);
        bridge.colorBarras("#1A2B3C");
        // Three-digit, eight-digit with alpha, missing "#", a colour name and null are all
        // ignored, so the first colour stays.
        for (String otra : new String[]{"#FFF", "#801A2B3C", "1A2B3C", "red", null}) {
            bridge.colorBarras(otra);
        }
        // The colour is applied on the main looper, so it is checked only after draining it.
        idle();
        int color = Color.parseColor("#1A2B3C");
        assertEquals(color, a.getWindow().getStatusBarColor());
        assertEquals(color, a.getWindow().getNavigationBarColor());
        assertEquals(color, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void navegacion() {
        // The controller is kept so that the activity recreated after the renderer crash can be
        // fetched from it.
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controlador.get();
        // A path on the app's own host stays in the WebView.
        assertFalse(a.webViewClient.shouldOverrideUrlLoading(a.web, peticion(MainActivity.APP_URL + "viajes", true)));
        // Any other URL opens outside with ACTION_VIEW carrying the same address.
        assertTrue(a.webViewClient.shouldOverrideUrlLoading(a.web, peticion("https://maps.example/?q=1", true)));
        Intent fuera = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fuera.getAction());
        assertEquals("https://maps.example/?q=1", fuera.getDataString());
        // For an intent: URL, the component named in the URL is dropped and CATEGORY_BROWSABLE is
        // added before it is started.
        a.webViewClient.shouldOverrideUrlLoading(a.web,
                peticion("intent://pagar#Intent;scheme=billetera;component=otra.app/.Interna;end", true));
        Intent intento = shadowOf(a).getNextStartedActivity();
        assertNull(intento.getComponent());
        assertTrue(intento.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With history available, Back goes back one page in the WebView instead of finishing the
        // activity.
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        View contenido = (View) a.web.getParent();
        // Insets are left 1, top 2, right 3, bottom 4; only top and bottom end up as padding of
        // the WebView's parent.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        new InsetsListener().onApplyWindowInsets(contenido, insets);
        assertEquals(2, contenido.getPaddingTop());
        assertEquals(4, contenido.getPaddingBottom());
        // Returning true claims the crash: the WebView is detached and destroyed, and after idle
        // the controller holds a new activity that loads APP_URL again.
        assertTrue(a.webViewClient.onRenderProcessGone(a.web, null));
        assertNull(a.web.getParent());
        assertTrue(shadowOf(a.web).wasDestroyCalled());
        idle();
        assertNotSame(a, controlador.get());
        assertEquals(MainActivity.APP_URL, shadowOf(controlador.get().web).getLastLoadedUrl());
    }
}
