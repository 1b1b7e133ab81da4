/*
 * Runs a delayed cold-restore check for a core session that came up idle. It clears the plugin's
 * recovery field, then goes on only if the generation, authorization epoch, session, binder and
 * core instance still match, the session is idle on cold start and active, and the request may be
 * cold-restored. Past the recovery deadline it reports a terminal error; otherwise it queries core
 * state with a 2000 ms timeout and passes the reply to ColdRecoveryReply.
 */
package app.vpn;

import android.os.IBinder;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;
import remote.ServicePeer;

public final class RecoveryCheckTask implements Runnable {
  public final VpnBridgePlugin service;
  public final long generation;
  public final long authorizationEpoch;
  public final VpnSession session;
  public final IBinder binder;
  public final String tag;
  public final VpnCommandOwner request;
  public final ServicePeer peer;

  public RecoveryCheckTask(long generation, long authorizationEpoch, ServicePeer peer, IBinder binder, VpnSession session, VpnBridgePlugin service, VpnCommandOwner request, String tag) {
    this.service = service;
    this.generation = generation;
    this.authorizationEpoch = authorizationEpoch;
    this.session = session;
    this.binder = binder;
    this.tag = tag;
    this.request = request;
    this.peer = peer;
  }

  @Override public final void run() {
    service.recoveryRunnable = null;
    if (generation == service.generation && authorizationEpoch == service.authorizationEpoch && service.currentConnection == session && session.binder == binder && Intrinsics.areEqual(session.coreInstanceId, tag) && session.coldStartIdle && session.active && service.canColdRestore(request)) {
      if (service.recoveryBackoff.isPastDeadline(SystemClock.uptimeMillis())) {
        VpnBridgePlugin.reportTerminalError(service, "VPN service did not report a state before the recovery deadline", "ERR_RECOVERY_TIMEOUT");
      } else {
        IVpnService transport = session.transport;
        // With no transport nothing is queried and restoreDone stays unchanged.
        if (transport != null) {
          // restoreDone is set before the query is sent, not when its reply arrives.
          session.restoreDone = true;
          // VpnBinderCall kind 1 calls getState on the transport.
          VpnExecutor.dispatch(service.statusRpc, 2000L, new VpnBinderCall(1, transport), new ColdRecoveryReply(generation, authorizationEpoch, peer, binder, session, service, request, tag), null, null, 24);
        }
      }
    }
  }
}
