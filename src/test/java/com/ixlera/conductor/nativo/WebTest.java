/*
 * Tests how the activity's WebChromeClient handles a page's requests for location, JavaScript
 * dialogs, camera access and file choosing, along with the photo content provider behind the file
 * chooser. Each test opens the activity, sets the permission answer through helpers, makes calls
 * on chromeClient as the web engine would, and checks the callbacks and the results the activity
 * records. Callback outcomes are gathered in respuestas as text, so order and content can be
 * asserted together.
 */
package com.ixlera.conductor.nativo;

import static com.ixlera.conductor.nativo.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import webview.MotorWebView;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    static final String ORIGEN = "https://taxi-conductor.example/";
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    final List<String> respuestas = new ArrayList<>();

    @Test
    public void geolocalizacionDeLaPagina() {
        MainActivity a = abrir();
        responder(a, false);
        // A prompt from another origin gets an immediate false. The ORIGEN prompt stays pending
        // until the permission request with code 10 is answered.
        a.chromeClient.onGeolocationPermissionsShowPrompt("https://otro.example/", (o, permitido, r) -> respuestas.add(o + permitido));
        a.chromeClient.onGeolocationPermissionsShowPrompt(ORIGEN, (o, permitido, r) -> respuestas.add(o + permitido));
        assertEquals(List.of("https://otro.example/false"), respuestas);
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        responder(a, true);
        assertEquals(ORIGEN + "true", respuestas.get(1));
        // Once the permission is granted, a later prompt from ORIGEN is answered straight away.
        a.chromeClient.onGeolocationPermissionsShowPrompt(ORIGEN, (o, permitido, r) -> respuestas.add(o + permitido));
        assertEquals(ORIGEN + "true", respuestas.get(2));
    }

    @Test
    public void dialogosDeJavaScript() {
        MainActivity a = abrir();
        a.chromeClient.onJsAlert(a.web, ORIGEN, "Hola", new JsResult(r -> respuestas.add("alert " + r.getResult())));
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        JsResult confirmar = new JsResult(r -> respuestas.add("confirm"));
        a.chromeClient.onJsConfirm(a.web, ORIGEN, "¿Seguro?", confirmar);
        dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        JsResult atras = new JsResult(r -> respuestas.add("atras"));
        a.chromeClient.onJsConfirm(a.web, ORIGEN, "¿Seguro?", atras);
        dialogo().cancel();
        idle();
        // Only the alert adds to the list: the positive button confirms it with true. The confirm
        // dialog's negative button and a cancel both leave their results cancelled.
        assertEquals(List.of("alert true"), respuestas);
        assertTrue(shadowOf(confirmar).wasCancelled());
        assertTrue(shadowOf(atras).wasCancelled());
    }

    @Test
    public void camaraDeLaPagina() {
        MainActivity a = abrir();
        responder(a, false);
        Pedido pedido = new Pedido(ORIGEN, VIDEO);
        a.chromeClient.onPermissionRequest(pedido);
        idle();
        // The camera request waits for the permission request with code 13. Granting it grants
        // exactly the video resource.
        assertEquals(13, shadowOf(a).getLastRequestedPermission().requestCode);
        responder(a, true);
        assertEquals(List.of("grant " + VIDEO), pedido.answer);
    }

    @Test
    public void soloSePermiteLaCamaraSolaDelOrigenPropio() {
        MainActivity a = abrir();
        conceder("android.permission.CAMERA");
        // These cases are, in order: video plus audio, no resources, video from another origin,
        // and video alone from ORIGEN. Only the last is granted.
        Pedido[] pedidos = {new Pedido(ORIGEN, VIDEO, PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                new Pedido(ORIGEN), new Pedido("https://otro.example/", VIDEO), new Pedido(ORIGEN, VIDEO)};
        for (Pedido pedido : pedidos) {
            a.chromeClient.onPermissionRequest(pedido);
        }
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(List.of("deny"), pedidos[i].answer);
        }
        assertEquals(List.of("grant " + VIDEO), pedidos[3].answer);
    }

    @Test
    public void elegirArchivoOTomarFoto() throws Exception {
        // The provider is registered under the authority that the photo URIs use.
        Robolectric.setupContentProvider(ProveedorFotos.class, "com.ixlera.conductor.archivos");
        // Installs the stub engine so that FileChooserParams.parseResult can turn a picked Intent
        // into a URI.
        MotorWebView.instalar();
        MainActivity a = abrir();
        responder(a, false);
        List<Uri[]> elegidos = new ArrayList<>();
        a.chromeClient.onShowFileChooser(a.web, elegidos::add, new Parametros());
        assertEquals(14, shadowOf(a).getLastRequestedPermission().requestCode);
        responder(a, true);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Parcelable[] iniciales = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first initial intent is the camera one, and its "output" extra is the URI the photo
        // will be written to.
        Uri foto = ((Intent) iniciales[0]).getParcelableExtra("output");
        assertTrue(foto.toString().matches("content://com\\.ixlera\\.conductor\\.archivos/foto_\\d+\\.jpg"));
        // After 3 bytes are written through the resolver, the query should report the file's name
        // and a size of 3.
        try (OutputStream out = a.getContentResolver().openOutputStream(foto)) {
            out.write(new byte[]{1, 2, 3});
        }
        try (Cursor c = a.getContentResolver().query(foto, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(foto.getLastPathSegment(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", a.getContentResolver().getType(foto));
        // Request code 21 with RESULT_OK (-1) and no data means a photo was taken, so the prepared
        // photo URI is returned.
        a.onActivityResult(21, -1, null);
        assertArrayEquals(new Uri[]{foto}, elegidos.get(0));
        a.chromeClient.onShowFileChooser(a.web, elegidos::add, new Parametros());
        Uri elegido = Uri.parse("content://documentos/recibo.pdf");
        a.onActivityResult(21, -1, new Intent().setData(elegido));
        assertArrayEquals(new Uri[]{elegido}, elegidos.get(1));
        a.chromeClient.onShowFileChooser(a.web, elegidos::add, new Parametros());
        // A result code of 0 hands the page a null array.
        a.onActivityResult(21, 0, null);
        assertNull(elegidos.get(2));
    }

    @Test
    public void elProveedorSoloSirveLaCarpetaDeFotos() {
        ProveedorFotos proveedor = Robolectric.setupContentProvider(ProveedorFotos.class, "com.ixlera.conductor.archivos");
        // An encoded path that climbs out of the folder, a subfolder, and an empty path must all
        // be refused.
        for (String ruta : new String[]{"..%2Fshared_prefs%2Ftaxi_nativo.xml", "otra/foto.jpg", ""}) {
            Uri uri = Uri.parse("content://com.ixlera.conductor.archivos/" + ruta);
            assertThrows(ruta, FileNotFoundException.class, () -> proveedor.openFile(uri, "r"));
        }
        assertTrue(RuntimeEnvironment.getApplication().getCacheDir().exists());
    }

    /**
     * Minimal chooser parameters: open a single image, with capture off.
     */
    static final class Parametros extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
