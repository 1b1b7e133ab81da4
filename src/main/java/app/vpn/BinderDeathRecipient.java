/*
 * Reacts to the remote VPN service process dying by posting a kind-1 VpnEventTask on the plugin's
 * handler, carrying the session and the peer that were current when the death link was made.
 */
package app.vpn;

import android.os.IBinder;

import remote.ServicePeer;

public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final ServicePeer handle;

    @Override
    public final void binderDied() {
        this.service.handler.post(new VpnEventTask(this.connection, this.handle, this.service, 1));
    }

    public BinderDeathRecipient(VpnBridgePlugin service, VpnSession connection, ServicePeer handle) {
        this.service = service;
        this.connection = connection;
        this.handle = handle;
    }
}
