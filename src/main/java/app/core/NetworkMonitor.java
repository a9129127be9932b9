/*
 * Built by MainActivity in onCreate; onStart and onStop register and unregister networkCallback
 * with connectivityManager and keep the registered flag. NetworkWatcher posts to handler, on the
 * main looper, so ActivityTask touches the WebView on the UI thread, and reaches the activity
 * through listener.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public final class NetworkMonitor {
    public boolean registered;
    public final ConnectivityManager connectivityManager;
    public final NetworkWatcher networkCallback = new NetworkWatcher(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityHolder listener;

    public NetworkMonitor(Context context, ActivityHolder listener) {
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        this.listener = listener;
    }
}
