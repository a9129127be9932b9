/*
 * Each time a network reports NET_CAPABILITY_VALIDATED, this posts ActivityTask in
 * mode 1 to the NetworkMonitor's handler, which reloads the home page if the offline page is
 * showing.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor owner;

    public NetworkWatcher(NetworkMonitor networkMonitor) {
        this.owner = networkMonitor;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "n");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        // This callback can fire many times for one network; ActivityTask's paginaOffline flag
        // keeps the repeats from reloading again.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            NetworkMonitor networkMonitor = this.owner;
            networkMonitor.handler.post(new ActivityTask(networkMonitor, 1));
        }
    }
}
