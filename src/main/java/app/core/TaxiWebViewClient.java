/*
 * Tracks the WebView's current URL on MainActivity and swaps in an offline page when a main-frame
 * load fails. It rebuilds the activity when the renderer process dies and keeps navigation inside
 * URLs that isAllowedUrl accepts. Any other link is handed to outside apps through an intent
 * instead of loading in the WebView.
 */
package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlera.conductor.nativo.MainActivity;

public final class TaxiWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public TaxiWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void doUpdateVisitedHistory(WebView webView, String str, boolean isReload) {
        // A null URL becomes an empty string, so these callbacks never store null in ultimaWebUrl.
        this.activity.ultimaWebUrl = str == null ? "" : str;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String str) {
        this.activity.ultimaWebUrl = str == null ? "" : str;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        MainActivity mainActivity = this.activity;
        mainActivity.ultimaWebUrl = str == null ? "" : str;
        // Starting a load of an allowed URL resets paginaOffline; loads of other URLs leave it
        // unchanged.
        if (TaxiUtils.isAllowedUrl(str)) {
            mainActivity.paginaOffline = false;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Failures of subresources such as images are ignored; only a failed main document shows
        // the offline page.
        if (webResourceRequest.isForMainFrame()) {
            MainActivity.mostrarPaginaOffline(this.activity, webView);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Only status 500 or above counts; a 4xx response is displayed as the site sends it.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
            MainActivity.mostrarPaginaOffline(this.activity, webView);
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // A dead renderer leaves this WebView unusable, so it is detached and destroyed before the
        // activity is recreated with a new one. Returning true reports the crash as handled, so
        // the app process is not killed.
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        this.activity.recreate();
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String urlString = webResourceRequest.getUrl().toString();
        if (TaxiUtils.isAllowedUrl(urlString)) {
            // Returning false lets the WebView load allowed URLs itself.
            return false;
        }
        Uri url = webResourceRequest.getUrl();
        MainActivity mainActivity = this.activity;
        try {
            // An intent: URL is parsed into an Intent; any other scheme, such as tel:, becomes a
            // plain VIEW intent for the URL.
            Intent intent = "intent".equals(url.getScheme()) ? Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME) : new Intent("android.intent.action.VIEW", url);
            if ("intent".equals(url.getScheme())) {
                // Restrict intent: URLs to browsable, non-explicit targets
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // startActivity throws when no app handles the intent; the catch still returns true,
            // so the WebView never loads the outside URL.
            mainActivity.startActivity(intent);
            return true;
        } catch (Exception unused) {
            return true;
        }
    }
}
