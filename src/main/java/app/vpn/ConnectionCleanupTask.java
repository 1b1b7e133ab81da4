/*
 * Runs when a wait for the core to start lapses: it asks the plugin to check that the core is
 * alive, but only if the session, binder, core instance id, wait state and request are all still
 * the ones this task was scheduled for.
 */
package app.vpn;

import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionCleanupTask implements Runnable {
    public final VpnSession connection;
    public final VpnBridgePlugin service;
    public final IBinder binder;
    public final String token;
    public final CoreStartWait state;
    public final VpnCommandOwner request;
    public final long generation;

    @Override
    public final void run() {
        // Both fields are cleared before the checks, so even a stale run frees the session's
        // pending-task slot.
        this.connection.pendingTask = null;
        this.connection.awaitingStart = false;
        if (this.service.currentConnection == this.connection && this.connection.binder == this.binder && Intrinsics.areEqual(this.connection.coreInstanceId, this.token) && this.connection.coreStartWait == this.state && this.service.isRequestCurrent(this.request, this.generation)) {
            this.service.verifyCoreAlive(this.connection);
        }

    }

    public ConnectionCleanupTask(VpnSession connection, VpnBridgePlugin service, IBinder binder, String token, CoreStartWait state, VpnCommandOwner request, long generation) {
        this.connection = connection;
        this.service = service;
        this.binder = binder;
        this.token = token;
        this.state = state;
        this.request = request;
        this.generation = generation;
    }
}
