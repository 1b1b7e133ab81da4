/*
 * Receives the bind callbacks for one session. Connect and null-binding callbacks act only while
 * that session is the plugin's current one: on connect it stores the binder and a transport,
 * resets the session's flags, links a death recipient and sends the identity call answered through
 * IdentityReplyHandler. A null binding releases the session and, during recovery, retries binding
 * up to three times before an error; a dead binding or a disconnect goes to disposeConnection.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import remote.ServicePeer;
import kotlin.jvm.internal.Intrinsics;

public final class VpnServiceConnection implements ServiceConnection {
    @Override
    public final void onNullBinding(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        if (this.service.isCurrentConnection(this.connection)) {
            this.service.releaseConnection(this.connection, false);
            if (this.service.attached && this.service.isRecovering()) {
                // fastAttempts is counted up before the check, so null bindings 1 to 3 each retry
                // after 1000 ms and the fourth reports ERR_BINDING_REFUSED.
                if (++this.service.recoveryBackoff.fastAttempts <= 3) {
                    Handler handler = this.service.handler;
                    Runnable previous = this.service.bindRetryRunnable;
                    // Any earlier retry is removed first so at most one is queued, and the new one
                    // is kept in bindRetryRunnable so a later connect can cancel it.
                    if (previous != null) {
                        handler.removeCallbacks(previous);
                    }

                    long generation = this.service.generation;
                    handler.postDelayed(this.service.bindRetryRunnable = new DelayedAction(this.service, generation, "null-binding", 0), 1000L);
                    return;
                }
                VpnBridgePlugin.reportTerminalError(this.service, "VPN service refused binding", "ERR_BINDING_REFUSED");
            }
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(binder, "binder");
        if (this.service.isCurrentConnection(this.connection)) {
            this.service.cancelColdRestore();
            this.service.cancelPendingTasks(this.connection);
            Runnable retry = this.service.bindRetryRunnable;
            if (retry != null) {
                this.service.handler.removeCallbacks(retry);
            }

            this.service.bindRetryRunnable = null;
            this.connection.binder = binder;

            // A binder living in this process yields its own interface; otherwise calls go through
            // a proxy over the binder.
            IInterface localInterface = binder.queryLocalInterface("com.ralrelix.deernet_app.IVpnService");
            if (localInterface instanceof IVpnService) {
                this.connection.transport = (IVpnService) localInterface;
            } else {
                VpnServiceProxy proxy = new VpnServiceProxy();
                proxy.binder = binder;
                this.connection.transport = proxy;
            }

            // Flags left from an earlier binding are reset; replyPending must be false for the
            // identity call below to be sent.
            this.connection.disposing = false;
            this.connection.probing = false;
            this.connection.replyPending = false;
            this.connection.restoreDone = false;
            this.connection.identityVerified = false;
            this.connection.bootstrapInFlight = false;
            this.connection.restarted = false;
            // A fresh peer per binding lets the death recipient and replies tell this binding
            // apart from earlier ones.
            ServicePeer peer = this.connection.peer = new ServicePeer(binder);
            BinderDeathRecipient recipient = new BinderDeathRecipient(this.service, this.connection, peer);
            this.connection.deathRecipient = recipient;

            try {
                binder.linkToDeath(recipient, 0);
            } catch (RemoteException linkError) {
                // linkToDeath fails on a binder that is already dead, so the session is disposed
                // at once and no identity call is sent.
                this.service.disposeConnection(this.connection, "link-death", false, false);
                return;
            }

            IVpnService transport = this.connection.transport;
            if (transport != null) {
                IBinder connectedBinder = this.connection.binder;
                if (connectedBinder != null && !this.connection.replyPending) {
                    this.connection.replyPending = true;
                    // The identity call has a 2000 ms limit; the selector-2 ProcessCallbackRef
                    // given to dispatch closes the pidfd of any reply bundle passed to it.
                    VpnExecutor.dispatch(this.service.statusRpc, 2000L, new VpnBinderCall(3, transport), new IdentityReplyHandler(this.service, this.connection, connectedBinder, transport), null, new ProcessCallbackRef(1, this.service, VpnBridgePlugin.class, "closeIdentityHandle", "closeIdentityHandle(Landroid/os/Bundle;)V", 0, 0, 2), 8);
                }
            }
        }
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A dead binding is disposed with the third argument true, unlike a plain disconnect.
        this.service.disposeConnection(this.connection, "binding-died", true, false);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.service.disposeConnection(this.connection, "service-disconnected", false, false);
    }

    public VpnServiceConnection(VpnBridgePlugin service, VpnSession connection) {
        this.service = service;
        this.connection = connection;
    }

    public final VpnBridgePlugin service;
    public final VpnSession connection;
}
