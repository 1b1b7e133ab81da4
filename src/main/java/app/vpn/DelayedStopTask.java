/*
 * Runs when a pending start has waited long enough: it clears the session's pending task and, if
 * the session, binder, core id and start lease are all still current, sends a status call whose
 * reply goes to PendingStartReplyHandler.
 */
package app.vpn;

import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedStopTask implements Runnable {
    public final VpnSession connection;
    public final VpnBridgePlugin service;
    public final IBinder binder;
    public final String token;
    public final StartLease handle;

    @Override
    public final void run() {
        this.connection.pendingTask = null;
        this.connection.awaitingStart = false;
        if (this.service.currentConnection == this.connection && this.connection.binder == this.binder && Intrinsics.areEqual(this.connection.coreInstanceId, this.token) && this.service.pendingStart == this.handle && this.service.isRequestCurrent(this.handle.owner, this.handle.epoch)) {
            IVpnService transport = this.connection.transport;
            if (transport != null) {
                VpnExecutor statusRpc = this.service.statusRpc;
                // The call runs on the status executor with a 2000 ms limit; with no transport
                // bound nothing is sent and no later check follows.
                VpnBinderCall vpnBinderCall = new VpnBinderCall(4, transport);
                PendingStartReplyHandler pendingStartReplyHandler = new PendingStartReplyHandler(this.binder, this.connection, this.handle, this.service, this.token);

                VpnExecutor.dispatch(statusRpc, 2000L, vpnBinderCall, pendingStartReplyHandler, null, null, 24);
            }
        }
    }

    public DelayedStopTask(IBinder binder, VpnSession connection, StartLease handle, VpnBridgePlugin service, String token) {
        this.connection = connection;
        this.service = service;
        this.binder = binder;
        this.token = token;
        this.handle = handle;
    }
}
