package app.vpn;

/**
 * Pairs the plugin with the Runnable posted on its handler. ExecutionWrapper passes it on to reply
 * delivery.
 */
public final class SessionChannelHolder {
    public final VpnBridgePlugin service;
    public final Runnable channel;

    public SessionChannelHolder(VpnBridgePlugin service, Runnable channel) {
        this.service = service;
        this.channel = channel;
    }

}
