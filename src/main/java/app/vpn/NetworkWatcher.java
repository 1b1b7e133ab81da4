package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import actions.ActionRunnable;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import connectivity.ConnectivityReceiver;

import events.EventRunnable;

import java.util.ArrayList;

import netinfo.NetworkTypes;

/**
 * NetworkCallback: mode 0 logs VPN network changes for the service, other modes
 * forward connectivity changes to a receiver through its handler.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object target;

    /**
     * mode selects the target type: DeerdeerVpnService for mode 0, ConnectivityReceiver for any
     * other mode.
     */
    public NetworkWatcher(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (mode) {
            case 0: {
                DeerdeerVpnService service = (DeerdeerVpnService) target;
                Log.i("DeerdeerVpnService", "VPN network available core=" + service.coreInstanceId + " network=" + network);
                return;
            }
            default: {
                ConnectivityReceiver receiver = (ConnectivityReceiver) target;
                // Capabilities are fetched for this network and handed to the receiver's
                // mainHandler, so the receiver processes them there, not on the callback thread.
                ArrayList state = NetworkTypes.fromCapabilities(((ConnectivityManager) receiver.connectivity.manager).getNetworkCapabilities(network));
                EventRunnable runnable = new EventRunnable(2, receiver, state);
                receiver.mainHandler.post(runnable);
                return;
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (mode) {
            // Only mode 1 reacts to capability changes; every other mode defers to the base
            // callback.
            case 1: {
                ConnectivityReceiver receiver = (ConnectivityReceiver) target;
                ArrayList state = NetworkTypes.fromCapabilities(capabilities);
                EventRunnable runnable = new EventRunnable(2, receiver, state);
                receiver.mainHandler.post(runnable);
                return;
            }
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
            default: {
                ConnectivityReceiver receiver = (ConnectivityReceiver) target;
                ActionRunnable runnable = new ActionRunnable(8, receiver);
                // Loss is reported 500 ms late, so an onAvailable posted within that window runs
                // before it.
                receiver.mainHandler.postDelayed(runnable, 500L);
                return;
            }
        }
    }
}
