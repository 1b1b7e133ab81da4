/*
 * Carries one of three deferred VPN events, and the mode sets what the three object slots hold.
 * Mode 0 handles a revoked VPN permission for the service. Mode 1 handles a dead binder to the
 * core process. Every other mode forwards a core event bundle to the plugin.
 */
package app.vpn;

import android.os.Bundle;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import remote.ServicePeer;

import kotlin.jvm.internal.Intrinsics;

public final class VpnEventTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public VpnEventTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (mode) {
            default: {
                VpnBridgePlugin plugin = (VpnBridgePlugin) first;
                VpnSession session = (VpnSession) second;
                Bundle data = (Bundle) third;
                plugin.handleCoreEvent(session, data);
                return;
            }
            case 1: {
                VpnSession session = (VpnSession) first;
                ServicePeer peer = (ServicePeer) second;
                VpnBridgePlugin plugin = (VpnBridgePlugin) third;
                // A death notice is acted on only if the session still holds this peer and that
                // peer's core id matches the session's core instance, so a notice from an earlier,
                // replaced connection is ignored.
                if (session.peer != peer || !Intrinsics.areEqual(peer.coreId, session.coreInstanceId)) return;
                plugin.disposeConnection(session, "binder-death", false, true);
                return;
            }
            case 0: {
                String owner = (String) first;
                DeerdeerVpnService service = (DeerdeerVpnService) second;
                VpnCommandOwner startOwner = (VpnCommandOwner) third;
                // The active start is identified by its parentStartId, falling back to its
                // requestId; an active start with no parent and requestId r1 matches owner r1, and
                // a null owner never matches.
                boolean ownerMatches = false;
                if (owner != null) {
                    VpnCommandOwner active = service.activeStart;
                    String activeId = null;
                    if (active != null) {
                        String parent = active.parentStartId;
                        if (parent == null) parent = active.requestId;
                        activeId = parent;
                    }
                    ownerMatches = Intrinsics.areEqual(activeId, owner);
                }
                if (!ownerMatches) return;
                // Records the terminal error before stopTunnel tears the tunnel down.
                service.writeTerminalError(startOwner, "ERR_NATIVE_STOP", "VPN permission revoked", false, "stopping");
                service.stopTunnel(startOwner, null, true, null);
                return;
            }
        }
    }
}
