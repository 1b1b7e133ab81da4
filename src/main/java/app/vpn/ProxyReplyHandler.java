/*
 * Handles replies to two Flutter queries sent to the core, chosen by kind. Kind 0 answers a
 * traffic query with txBytes and rxBytes, or null when the reply is stale or unusable. Kind 1
 * applies a status reply to the session, checks liveness or disposes the connection on failure,
 * then answers with the plugin's current status. Nothing is answered once the plugin is detached.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ProxyReplyHandler implements Function1 {
  public final int kind;
  public final VpnBridgePlugin service;
  public final long generation;
  public final VpnSession session;
  public final IBinder binder;
  public final String tag;
  public final MethodChannel.Result callback;

  public ProxyReplyHandler(VpnBridgePlugin service, long generation, VpnSession session, IBinder binder, String tag, MethodChannel.Result callback, int kind) {
    this.kind = kind;
    this.service = service;
    this.generation = generation;
    this.session = session;
    this.binder = binder;
    this.tag = tag;
    this.callback = callback;
  }

  @Override public final Object invoke(Object result) {
    VpnReply reply = (VpnReply) result;
    switch (kind) {
      case 0:
        Intrinsics.checkNotNullParameter(reply, "reply");
        if (service.attached) {
          long[] stats = reply instanceof BundleReply ? (long[]) ((BundleReply) reply).value : null;
          // Example: a current session replying {1200, 3400} gives txBytes 1200 and rxBytes 3400;
          // a stale session, a failed reply or an array shorter than two gives a success with
          // null.
          if (generation == service.generation && service.currentConnection == session && session.binder == binder && Intrinsics.areEqual(session.coreInstanceId, tag) && stats != null && stats.length >= 2) {
            callback.success(MapsKt.mapOf(new Pair("txBytes", stats[0]), new Pair("rxBytes", stats[1])));
          } else {
            callback.success(null);
          }
        }
        return Unit.INSTANCE;
      default:
        Intrinsics.checkNotNullParameter(reply, "reply");
        if (service.attached) {
          boolean matches = generation == service.generation && service.currentConnection == session && session.binder == binder && Intrinsics.areEqual(session.coreInstanceId, tag);
          if (matches && reply instanceof BundleReply) {
            // A status the plugin does not accept leads to a liveness check instead of disposal.
            if (!service.handleCoreStatus(session, new Bundle((Bundle) ((BundleReply) reply).value))) service.verifyCoreAlive(session);
          } else if (matches && reply instanceof FailedResult && ((FailedResult) reply).error instanceof RemoteException) {
            // Only a RemoteException from a matching session disposes the connection; other
            // failures and stale replies change nothing.
            service.disposeConnection(session, "status-rpc-dead", true, false);
          }
          // The caller always gets the plugin's own status, whatever the reply was.
          callback.success(service.buildStatusMap(service.buildStatus()));
        }
        return Unit.INSTANCE;
    }
  }
}
