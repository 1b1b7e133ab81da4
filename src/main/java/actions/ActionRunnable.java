package actions;

import app.vpn.VpnCommandOwner;

import com.ralrelix.deernet_app.DeerdeerVpnService;

/**
 * Kind 3, queued by IVpnService.stop(): stops the tunnel of the active start only when that start
 * is no longer owned. The plugin calls stop() right after every bind, so an owned start stays up.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final DeerdeerVpnService service;

    public ActionRunnable(int kind, DeerdeerVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        VpnCommandOwner active = service.activeStart;
        if (active != null && !service.isStartOwned(active)) {
            service.stopTunnel(active, null, true, null);
        }
    }
}
