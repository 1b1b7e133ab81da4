/*
 * Runs one of three delayed plugin actions, chosen by kind: a bind retry, a bootstrap timeout for
 * a session that never reported a status, and a core relaunch for recovery. Each first clears the
 * plugin field that holds it so a later one can be scheduled, then acts only while the captured
 * generation still matches.
 */
package app.vpn;

import android.os.BaseBundle;
import android.os.SystemClock;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class DelayedAction implements Runnable {
  public final int kind;
  public final VpnBridgePlugin service;
  public final long generation;
  public final Object payload;

  public DelayedAction(VpnBridgePlugin service, long generation, Object payload, int kind) {
    this.kind = kind;
    this.service = service;
    this.generation = generation;
    this.payload = payload;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        String reason = (String) payload;
        service.bindRetryRunnable = null;
        // Retries binding only while attached, still in the same generation and still recovering.
        if (service.attached && generation == service.generation && service.isRecovering()) service.ensureCoreBound(reason);
        return;
      case 1:
        VpnSession session = (VpnSession) payload;
        service.bindRetryRunnable = null;
        // The timeout applies only if this session is still the current connection and has not yet
        // received any status.
        if (generation == service.generation && service.currentConnection == session && !session.statusReceived) {
          StartAttempt current = VpnBridgePlugin.fence;
          VpnSession activeSession = current != null ? current.session : null;
          // A session owned by the start attempt in VpnBridgePlugin.fence is left alone; any other
          // is released, then a rebind is tried if recovery is still running.
          if (activeSession != session) {
            service.releaseConnection(session, false);
            if (service.attached && service.isRecovering()) service.ensureCoreBound("bootstrap-timeout");
          }
        }
        return;
      default:
        VpnCommandOwner request = (VpnCommandOwner) payload;
        // Both recovery fields are cleared before any early return, so no relaunch stays
        // scheduled.
        service.recoveryRunnable = null;
        service.recoveryState = null;
        if (service.attached && generation == service.generation && service.isRecovering()) {
          // Without an explicit connect in progress, a core that reports an active state is left alone.
          if (!service.reconnectPending) {
            Set set = SetsKt.setOf(new String[] { "connected", "connecting", "reconnecting" });
            BaseBundle cached = service.getCachedStatus();
            // The cached state is read from the "state" key; a null bundle or key never matches
            // the set, so the relaunch goes ahead.
            if (CollectionsKt.contains(set, cached != null ? cached.getString("state") : null)) return;
          }
          // Past the recovery deadline the relaunch is dropped and a terminal error is reported
          // instead.
          if (service.recoveryBackoff.isPastDeadline(SystemClock.uptimeMillis())) VpnBridgePlugin.reportTerminalError(service, "VPN service did not report a state before the recovery deadline", "ERR_RECOVERY_TIMEOUT");
          else {
            try {
              service.startCore(request, null);
              service.ensureCoreBound("relaunch");
            } catch (Exception ex) {
              VpnBridgePlugin.reportTerminalError(service, "VPN recovery could not start", "ERR_RECOVERY_START");
            }
          }
        }
        return;
    }
  }
}
