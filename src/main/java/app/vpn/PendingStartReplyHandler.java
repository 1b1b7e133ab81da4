/*
 * Handles the status reply sent after a pending start has waited. If everything it captured is
 * still current and the plugin does not take the status as a core event, it decides whether the
 * core never claimed the start, so recovery resumes, or whether the core is checked for liveness
 * instead.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class PendingStartReplyHandler implements Function1 {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final IBinder binder;
    public final String token;
    public final StartLease handle;

    @Override
    public final Object invoke(Object obj) {
        VpnReply reply = (VpnReply) obj;
        Intrinsics.checkNotNullParameter(reply, "reply");
        if (this.service.currentConnection == this.connection && this.connection.binder == this.binder && Intrinsics.areEqual(this.connection.coreInstanceId, this.token) && this.service.pendingStart == this.handle && this.service.isRequestCurrent(this.handle.owner, this.handle.epoch)) {
            if (!(reply instanceof BundleReply)) {
                this.service.handleBindFailure(this.connection, reply, "pending-start-status-dead");
            } else {
                Bundle status = new Bundle((Bundle) ((BundleReply) reply).value);
                if (!this.service.handleCoreEvent(this.connection, status)) {
                    // The start counts as unclaimed only for a disconnected status from the same
                    // core with no request id, parent start id, reason code or explicit-retry
                    // flag, and flagged idle after a start recovery or cold start; any other
                    // status leads to verifyCoreAlive.
                    if (Intrinsics.areEqual(status.getString("coreInstanceId"), this.token) && status.getString("requestId") == null && status.getString("parentStartId") == null && Intrinsics.areEqual(status.getString("state"), "disconnected") && !status.getBoolean("requiresExplicitRetry") && status.getString("reasonCode") == null && (status.getBoolean("startRecoveryIdle") || status.getBoolean("coldStartIdle"))) {
                        // The lease is cleared before recovery is scheduled and resumed.
                        this.service.pendingStart = null;
                        this.service.scheduleRecovery("pending START not claimed");
                        this.service.tryResumeRecovery(this.connection);
                    } else {
                        this.service.verifyCoreAlive(this.connection);
                    }
                }
            }
        }

        return Unit.INSTANCE;
    }

    public PendingStartReplyHandler(IBinder binder, VpnSession connection, StartLease handle, VpnBridgePlugin service, String token) {
        this.service = service;
        this.connection = connection;
        this.binder = binder;
        this.token = token;
        this.handle = handle;
    }
}
