/*
 * Snapshots the active network for the network controllers and gives them the connectivity
 * broadcast filter they all listen on. metered and roaming are forced to false when not connected,
 * so a disconnected state never reports either.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager reports it, read by the network controllers.
 */
final class NetworkState {

    final boolean connected;
    final boolean metered;
    final boolean roaming;

    private NetworkState(boolean connected, boolean metered, boolean roaming) {
        this.connected = connected;
        this.metered = metered;
        this.roaming = roaming;
    }

    @SuppressWarnings("deprecation")
    static NetworkState read(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network. connected is then false, and the
        // short-circuit means info is never touched.
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        return new NetworkState(connected, connected && manager.isActiveNetworkMetered(),
                connected && info.isRoaming());
    }

    @SuppressWarnings("deprecation")
    static IntentFilter changes() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
