/*
 * Receives the reply to the bootstrap status call and passes it to the plugin's status or failure
 * handling only while it still belongs to the live session.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class BootstrapReplyHandler implements Function1 {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final IBinder binder;
    public final long generation;

    @Override
    public final Object invoke(Object obj) {
        VpnReply reply = (VpnReply) obj;
        Intrinsics.checkNotNullParameter(reply, "replay");
        // All three checks must hold, so a reply from a replaced session, a rebound binder or an
        // older generation is dropped and replyPending stays as it is.
        if (this.service.currentConnection == this.connection && this.connection.binder == this.binder && this.generation == this.service.generation) {
            this.connection.replyPending = false;
            if (!(reply instanceof BundleReply)) {
                this.service.handleBindFailure(this.connection, reply, "bootstrap-rpc-dead");
            } else {
                // The reply bundle is copied before use; if handleCoreStatus does not take the
                // status, the core is checked for liveness instead.
                if (!this.service.handleCoreStatus(this.connection, new Bundle((Bundle) ((BundleReply) reply).value))) {
                    this.service.verifyCoreAlive(this.connection);
                }
            }
        }

        return Unit.INSTANCE;
    }

    public BootstrapReplyHandler(VpnBridgePlugin service, VpnSession connection, IBinder binder, long generation) {
        this.service = service;
        this.connection = connection;
        this.binder = binder;
        this.generation = generation;
    }
}
