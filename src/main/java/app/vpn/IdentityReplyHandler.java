/*
 * Handles the reply to the identity call sent right after binding the VPN service. For the current
 * session it records the core instance id and process descriptor, reconciles them with any
 * unfinished stop attempt held in the plugin's fence, and, when there is none and the session is
 * still active, starts the bootstrap status call. Other replies end in a bind failure, a liveness
 * check, or only the reply's descriptor being closed.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import remote.ServicePeer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;

public final class IdentityReplyHandler implements Function1 {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final IBinder binder;
    public final IVpnService serviceStub;

    @Override
    public final Object invoke(Object obj) {
        VpnReply reply = (VpnReply) obj;
        StartAttempt attempt = VpnBridgePlugin.fence;
        Intrinsics.checkNotNullParameter(reply, "reply");
        ServicePeer matchingPeer = null;
        BundleReply bundleReply = null;
        // A reply for another session or binder changes no state; only the descriptor it carries
        // is closed further down.
        if (this.service.isCurrentConnection(this.connection) && this.connection.binder == this.binder) {
            this.connection.replyPending = false;
            // Any reply that is not a bundle is treated as a dead binder.
            if (!(reply instanceof BundleReply)) {
                this.service.handleBindFailure(this.connection, reply, "identity-rpc-dead");
                return Unit.INSTANCE;
            }

            Bundle values = (Bundle) ((BundleReply) reply).value;
            String coreInstanceId = values.getString("coreInstanceId");
            // A null or blank id makes the reply unusable: its pidfd is closed and the core
            // checked for liveness instead.
            if (coreInstanceId != null && !StringsKt.isBlank(coreInstanceId)) {
                String previousId = this.connection.coreInstanceId;
                // A different core than before makes the cached last status stale, so it is
                // cleared.
                if (previousId != null && !previousId.equals(coreInstanceId)) {
                    this.service.lastStatus = null;
                }

                // The old descriptor is closed before being replaced, so the session holds at most
                // one open.
                ParcelFileDescriptor previousFd = this.connection.parcelFd;
                if (previousFd != null) {
                    try {
                        previousFd.close();
                    } catch (Exception ignored) {
                    }
                }

                this.connection.coreInstanceId = coreInstanceId;
                ServicePeer peer = this.connection.peer;
                if (peer != null) {
                    // The peer takes the core id only if it wraps this very binder and has none
                    // yet; an existing id is kept.
                    if (peer.binder == this.binder) {
                        matchingPeer = peer;
                    }
                    if (matchingPeer != null && matchingPeer.coreId == null) {
                        matchingPeer.coreId = coreInstanceId;
                    }
                }

                this.connection.parcelFd = (ParcelFileDescriptor) values.getParcelable("pidfd");
                attempt = VpnBridgePlugin.fence;
                // An unfinished stop attempt takes this session over: the session is marked
                // inactive and linked to the attempt.
                if (attempt != null && !attempt.finished) {
                    String coreId = this.connection.coreInstanceId;
                    if (coreId != null) {
                        this.connection.active = false;
                        String attemptCoreId = attempt.coreInstanceId;
                        attempt.session = this.connection;
                        // For a different core, one retry is allowed while uptime is below the
                        // attempt's createdUptimeMs, else the stop is finished with false; e.g.
                        // retryCount 0 before that time gives retryCount 1, cleared probed and
                        // adopted flags and a new stop intent.
                        if (attemptCoreId != null && !attemptCoreId.equals(coreId)) {
                            if (attempt.retryCount < 1 && SystemClock.uptimeMillis() < attempt.createdUptimeMs) {
                                attempt.retryCount++;
                                attempt.probed = false;
                                attempt.adopted = false;
                                // While the attempt is closing, only the core id is taken, not the
                                // descriptor.
                                if (!attempt.closing) {
                                    VpnBridgePlugin.copyDescriptor(attempt, this.connection);
                                } else {
                                    attempt.coreInstanceId = this.connection.coreInstanceId;
                                }

                                this.service.sendStopIntent(attempt);
                            } else {
                                this.service.finishStop(attempt, false);
                            }
                        } else {
                            VpnBridgePlugin.copyDescriptor(attempt, this.connection);
                        }
                    }
                }

                // A session taken over by a stop attempt above is inactive, so it never reaches
                // the bootstrap call.
                if (this.connection.active && VpnBridgePlugin.fence == null) {
                    this.connection.replyPending = true;
                    long generation = this.service.generation;
                    // ServiceStartTask kind 1 registers the listener, calls stop and returns the
                    // state; the generation captured now lets BootstrapReplyHandler drop its reply
                    // once a newer generation exists.
                    VpnExecutor.dispatch(this.service.statusRpc, 3000L, new ServiceStartTask(this.serviceStub, this.connection, 1), new BootstrapReplyHandler(this.service, this.connection, this.binder, generation), null, null, 24);
                }
                return Unit.INSTANCE;
            }

            ParcelFileDescriptor pidfd = (ParcelFileDescriptor) values.getParcelable("pidfd");
            if (pidfd != null) {
                try {
                    pidfd.close();
                } catch (Exception ignored) {
                }
            }

            this.service.verifyCoreAlive(this.connection);
            return Unit.INSTANCE;
        }

        // Even for a stale reply the pidfd in the bundle is closed so it is not left open.
        if (reply instanceof BundleReply) {
            bundleReply = (BundleReply) reply;
        }
        if (bundleReply != null) {
            Bundle values = (Bundle) bundleReply.value;
            if (values != null) {
                ParcelFileDescriptor pidfd = (ParcelFileDescriptor) values.getParcelable("pidfd");
                if (pidfd != null) {
                    try {
                        pidfd.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return Unit.INSTANCE;
    }


    public IdentityReplyHandler(VpnBridgePlugin service, VpnSession connection, IBinder binder, IVpnService serviceStub) {
        this.service = service;
        this.connection = connection;
        this.binder = binder;
        this.serviceStub = serviceStub;
    }
}
