/*
 * Turns a cold-recovery probe reply into one outcome: releasing the session, a terminal error, a
 * bind failure, waiting, or restarting the core. The reply is used only while the session, binder,
 * peer and core instance id captured when the probe was sent still match the plugin's current
 * ones. A changed generation or authorization epoch, or an inactive session, releases the session.
 * The core is restarted only when the status shows an idle cold-started core, no active state is
 * cached and no other path takes the status.
 */
package app.vpn;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import kotlin.collections.SetsKt;
import remote.ServicePeer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.Set;

/** Handles the status probe reply while recovering a VPN service process that was not bound. */
public final class ColdRecoveryReply implements Function1 {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final IBinder binder;
    public final ServicePeer binderHandle;
    public final String sourceToken;
    public final long generation;
    public final long authorizationEpoch;
    public final VpnCommandOwner startRequest;

    public ColdRecoveryReply(long generation, long authorizationEpoch, ServicePeer binderHandle, IBinder binder, VpnSession connection, VpnBridgePlugin service, VpnCommandOwner startRequest, String sourceToken) {
        this.service = service;
        this.connection = connection;
        this.binder = binder;
        this.binderHandle = binderHandle;
        this.sourceToken = sourceToken;
        this.generation = generation;
        this.authorizationEpoch = authorizationEpoch;
        this.startRequest = startRequest;
    }

    @Override
    public final Object invoke(Object obj) {
        VpnReply reply = (VpnReply) obj;
        Intrinsics.checkNotNullParameter(reply, "reply");
        // A reply whose session, binder, peer or core id no longer match belongs to a replaced
        // binding and is dropped with no state change.
        if (this.service.currentConnection == this.connection && this.connection.binder == this.binder && this.connection.peer == this.binderHandle && Intrinsics.areEqual(this.connection.coreInstanceId, this.sourceToken)) {
            this.connection.restoreDone = false;
            // A mismatch in either counter, or an inactive session, releases the session instead
            // of acting on the reply.
            if (this.generation == this.service.generation && this.authorizationEpoch == this.service.authorizationEpoch && this.connection.active) {
                // If the original start request may no longer be cold-restored, the session is
                // released rather than restarted.
                if (!this.service.canColdRestore(this.startRequest)) {
                    this.service.releaseConnection(this.connection, false);
                } else if (this.service.recoveryBackoff.isPastDeadline(SystemClock.uptimeMillis())) {
                    VpnBridgePlugin.reportTerminalError(this.service, "VPN service did not report a state before the recovery deadline", "ERR_RECOVERY_TIMEOUT");
                } else if (!(reply instanceof BundleReply)) {
                    // Every path that stops waiting on this probe clears probing, so a later
                    // probe can be sent.
                    this.connection.probing = false;
                    this.service.handleBindFailure(this.connection, reply, "cold-probe-dead");
                } else {
                    Bundle status = new Bundle((Bundle) ((BundleReply) reply).value);
                    // Cleared here too, so a status taken as a core event or met by an active
                    // cached state does not leave probing set.
                    this.connection.probing = false;
                    if (!this.service.handleCoreEvent(this.connection, status)) {
                        // If the cached state is one of these, the tunnel is already up or coming
                        // up and nothing more is done with this reply; a null cached status gives
                        // a null state, so recovery carries on.
                        Set activeStates = SetsKt.setOf(new String[]{"connected", "connecting", "reconnecting"});
                        BaseBundle cachedStatus = this.service.getCachedStatus();
                        if (!CollectionsKt.contains(activeStates, cachedStatus != null ? cachedStatus.getString("state") : null)) {
                            // If the plugin is already ready to recover or a pending start adopts
                            // this status, only probing is cleared.
                            if (!this.service.isRecoveryReady(this.connection) && !this.service.maybeAdoptPendingStart(this.connection, status)) {
                                // Unless the status matches an idle cold-started core, the core is
                                // checked for liveness rather than restarted.
                                if (!this.service.matchesColdStartIdle(this.connection, status)) {
                                    this.connection.probing = false;
                                    this.service.verifyCoreAlive(this.connection);
                                } else {
                                    this.connection.probing = false;
                                    // The cold-start and authorization markers are cleared and
                                    // reconnectPending set before startCore runs.
                                    this.service.coldStartPending = false;
                                    this.service.authorizedRequestId = null;
                                    this.service.reconnectPending = true;

                                    try {
                                        String requestId;
                                        // The original request id fills the new owner's first two
                                        // fields, tagged cold_restore, and the probe's source
                                        // token names the core to start.
                                        this.service.startCore(new VpnCommandOwner(requestId = this.startRequest.requestId, requestId, "cold_restore"), this.sourceToken);
                                        // A status is emitted only after startCore returns; an
                                        // exception from either call becomes the terminal error
                                        // ERR_FGS_REJECTED.
                                        this.service.emitStatus(this.service.buildStatus());
                                    } catch (Exception startError) {
                                        VpnBridgePlugin.reportTerminalError(this.service, "VPN recovery could not start", "ERR_FGS_REJECTED");
                                    }
                                }
                            } else {
                                this.connection.probing = false;
                            }
                        }
                    }
                }
            } else {
                this.service.releaseConnection(this.connection, false);
            }
        }

        return Unit.INSTANCE;
    }
}
