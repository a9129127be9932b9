/*
 * Test helpers: what the system and the WebView hand to the app's classes.
 */
package com.ixlera.conductor.nativo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;

import app.core.WebBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Ayuda {
    /**
     * UBICACION is the set a test grants when it skips the system dialog; it holds no
     * background-location permission.
     */
    static final String[] UBICACION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

    /**
     * setup runs the activity through create, start and resume, so the network callback is
     * registered and location has been requested.
     */
    static MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page at url has loaded; returns the AndroidTaxi bridge it sees. */
    static WebBridge pagina(MainActivity activity, String url) {
        // Passing a URL lets tests choose whether the page counts as the app's own or a foreign
        // one.
        activity.webViewClient.onPageFinished(activity.web, url);
        return (WebBridge) shadowOf(activity.web).getJavascriptInterface("AndroidTaxi");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the clock run a second at a time, waiting each time for the service's background looper.
    static void avanzar(UbicacionService service, int segundos) {
        // The loop runs segundos + 1 times: the first pass only drains work already due, so
        // avanzar(s, 0) moves no time and avanzar(s, 5) moves five seconds.
        for (int i = 0; i <= segundos; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i == 0 ? 0 : 1));
            // The main looper's clock has moved; draining the background looper then runs the
            // poller and requests that are now due.
            shadowOf(service.handler.getLooper()).idle();
        }
    }

    static void conceder(String... permisos) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
    }

    /** The system answers the activity's last permission request, granting it or not. */
    static void responder(MainActivity activity, boolean concede) {
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted before the answer is sent, so permission checks agree with
        // the result the activity receives.
        if (concede) {
            conceder(pedido.requestedPermissions);
        }
        int[] resultados = new int[pedido.requestedPermissions.length];
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one per requested permission.
        Arrays.fill(resultados, concede ? 0 : -1);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", pedido.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados);
        // The answer goes in by the same result route the platform uses for a permission request,
        // with the original request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", pedido.requestCode, -1, data);
    }

    static AlertDialog dialogo() {
        // Returns null when no dialog has been shown, which one test relies on.
        return (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static WebResourceRequest peticion(String url, boolean principal) {
        // url and principal are what the tests vary; method, headers, gesture and redirect are
        // fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page's media request; answer records grant or deny. */
    static final class Pedido extends PermissionRequest {
        final String origen;
        final String[] recursos;
        /**
         * answer keeps each call in order, so a test can see both how many answers were given and
         * which.
         */
        final List<String> answer = new ArrayList<>();

        Pedido(String origen, String... recursos) {
            this.origen = origen;
            this.recursos = recursos;
        }

        public Uri getOrigin() { return Uri.parse(origen); }
        public String[] getResources() { return recursos; }
        /**
         * grant records the resources it was actually given, which may be fewer than those
         * requested.
         */
        public void grant(String[] resources) { answer.add("grant " + String.join(",", resources)); }
        public void deny() { answer.add("deny"); }
    }
}
