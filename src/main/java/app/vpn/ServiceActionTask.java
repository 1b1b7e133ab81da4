package app.vpn;

import com.ralrelix.deernet_app.DeerdeerVpnService;

public final class ServiceActionTask implements Runnable {
    public final DeerdeerVpnService service;
    public final String errorCode;
    public final String message;
    public final int generation;
    public final VpnCommandOwner owner;

    /**
     * Constructor argument order differs from field order; generation is the first value passed to
     * startTunnel.
     */
    public ServiceActionTask(int generation, DeerdeerVpnService service, VpnCommandOwner owner, String errorCode, String message) {
        this.service = service;
        this.errorCode = errorCode;
        this.message = message;
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Runs startTunnel on whichever executor this task is posted to.
        service.startTunnel(generation, owner, errorCode, message);
    }
}
