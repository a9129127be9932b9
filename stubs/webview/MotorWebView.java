/*
 * Stand-in for the WebView engine (the system's renderer), which Robolectric does not have: only
 * the static that reads a file chooser's result, as WebChromeClient.FileChooserParams.parseResult
 * asks it, handing on the picked file's URI when the result is OK.
 */
package webview;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class MotorWebView {

    public static void instalar() throws Exception {
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object resultados = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (p, m, args) ->
                (int) args[0] == -1 && args[1] != null && ((Intent) args[1]).getData() != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Class<?> proveedor = Class.forName("android.webkit.WebViewFactoryProvider");
        Object motor = Proxy.newProxyInstance(proveedor.getClassLoader(), new Class<?>[]{proveedor},
                (p, m, args) -> m.getName().equals("getStatics") ? resultados : null);
        Field instancia = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instancia.setAccessible(true);
        instancia.set(null, motor);
    }
}
