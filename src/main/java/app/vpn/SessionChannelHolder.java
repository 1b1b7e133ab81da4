package app.vpn;

import C0.SessionChannel;

/**
 * Pairs the plugin with a session channel. ExecutionWrapper passes it on to reply delivery.
 */
public final class SessionChannelHolder {
    public final VpnBridgePlugin service;
    public final SessionChannel channel;

    public SessionChannelHolder(VpnBridgePlugin service, SessionChannel channel) {
        this.service = service;
        this.channel = channel;
    }

}
