/*
 * Receives connectivity callbacks. In mode 0 it writes an info log line when a network arrives or
 * is lost, and each line includes the service's current core instance id so it can be tied to one
 * core run. Other modes take no action on arrival or loss, and capability changes always fall
 * through to the platform default.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.ralrelix.deernet_app.DeerdeerVpnService;

/**
 * NetworkCallback: mode 0 logs VPN network changes for the service.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int mode;
    /**
     * Cast to the type the mode requires, so a mismatched target fails with ClassCastException
     * when a callback fires.
     */
    public final Object target;

    /**
     * mode 0 takes a DeerdeerVpnService target.
     */
    public NetworkWatcher(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        // Modes other than 0 fall out of the switch and ignore the event.
        switch (mode) {
            case 0: {
                DeerdeerVpnService service = (DeerdeerVpnService) target;
                Log.i("DeerdeerVpnService", "VPN network available core=" + service.coreInstanceId + " network=" + network);
                return;
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (mode) {
            // Capability changes are left to the base callback.
            default:
                super.onCapabilitiesChanged(network, capabilities);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (mode) {
            case 0: {
                DeerdeerVpnService service = (DeerdeerVpnService) target;
                Log.i("DeerdeerVpnService", "VPN network lost core=" + service.coreInstanceId + " network=" + network);
                return;
            }
        }
    }
}
