package app.vpn;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import e1.h_2;

public final class ProxyReplyHandler implements d1.l_2 {
  public final int kind;
  public final VpnBridgePlugin service;
  public final long generation;
  public final VpnSession session;
  public final IBinder binder;
  public final String tag;
  public final K0.l_2 callback;

  public ProxyReplyHandler(VpnBridgePlugin service, long generation, VpnSession session, IBinder binder, String tag, K0.l_2 callback, int kind) {
    this.kind = kind;
    this.service = service;
    this.generation = generation;
    this.session = session;
    this.binder = binder;
    this.tag = tag;
    this.callback = callback;
  }

  /**
   * Nothing happens while the plugin is detached, and in that case the callback is never answered.
   */
  @Override public final Object i(Object result) {
    VpnReply reply = (VpnReply) result;
    switch (kind) {
      case 0:
        h_2.e(reply, "reply");
        if (service.attached) {
          // Stats count only with at least two entries: 0 becomes txBytes, 1 becomes rxBytes.
          long[] stats = reply instanceof BundleReply ? (long[]) ((BundleReply) reply).value : null;
          // Generation, current connection, binder and core id must all still match. A stale or
          // short reply answers null rather than an error.
          if (generation == service.generation && service.currentConnection == session && session.binder == binder && h_2.a(session.coreId, tag) && stats != null && stats.length >= 2) {
            callback.d(V0.o_2.M(new U0.b_2("txBytes", stats[0]), new U0.b_2("rxBytes", stats[1])));
          } else {
            callback.d(null);
          }
        }
        return U0.g_2.a;
      default:
        h_2.e(reply, "reply");
        if (service.attached) {
          boolean matches = generation == service.generation && service.currentConnection == session && session.binder == binder && h_2.a(session.coreId, tag);
          if (matches && reply instanceof BundleReply) {
            // The bundle is copied before it is handed on. If handleCoreStatus rejects it,
            // liveness is checked separately.
            if (!service.handleCoreStatus(session, new Bundle((Bundle) ((BundleReply) reply).value))) service.verifyCoreAlive(session);
          } else if (matches && reply instanceof FailedResult && ((FailedResult) reply).error instanceof RemoteException) {
            service.disposeConnection(session, "status-rpc-dead", true, false);
          }
          // The caller always gets the current status map, even for stale or failed replies.
          callback.d(service.buildStatusMap(service.buildStatus()));
        }
        return U0.g_2.a;
    }
  }
}
