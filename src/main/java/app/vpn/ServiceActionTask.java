/*
 * Defers a tunnel start to whichever executor receives this task, passing the captured start id,
 * owner, config JSON and server name to startTunnel unchanged.
 */
package app.vpn;

import com.ralrelix.deernet_app.DeerdeerVpnService;

public final class ServiceActionTask implements Runnable {
    public final DeerdeerVpnService service;
    public final String configJson;
    public final String serverName;
    public final int startId;
    public final VpnCommandOwner owner;

    /**
     * Constructor argument order differs from field order; startId is the first value passed to
     * startTunnel.
     */
    public ServiceActionTask(int startId, DeerdeerVpnService service, VpnCommandOwner owner, String configJson, String serverName) {
        this.service = service;
        this.configJson = configJson;
        this.serverName = serverName;
        this.startId = startId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any exception from startTunnel propagates to the executor thread running this task.
        service.startTunnel(startId, owner, configJson, serverName);
    }
}
