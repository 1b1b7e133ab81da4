/*
 * Shares one callback class between two replies, chosen by kind from the constructor used. Kind 0
 * gets the Boolean result of stop cleanup: if confirmed, the stored record is rewritten as stopped
 * and a disconnected status with phase "stopped" is kept and emitted; if not, a terminal
 * stop-timeout record is saved and any terminal status is emitted. Kind 1 gets the bootstrap
 * status reply for a session; it is handled only if the generation, session, binder, peer and
 * coreInstanceId all still match, and a failed reply either disposes the connection or retries
 * bootstrap.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import remote.ServicePeer;

public final class MultiStepHandler implements Function1 {
  public final int kind;
  public final long generation;
  public final VpnBridgePlugin service;
  public final Object subject;
  public final Object extra;
  public final Object connection;
  public final String tag;

  /**
   * Kind 0 keeps the request in subject, requestId in extra, terminalStartId in connection, and
   * tag is the last value given to the disconnected status.
   */
  public MultiStepHandler(VpnBridgePlugin service, long generation, VpnCommandOwner request, String tag, String requestId, String terminalStartId) {
    this.kind = 0;
    this.service = service;
    this.generation = generation;
    this.subject = request;
    this.tag = tag;
    this.extra = requestId;
    this.connection = terminalStartId;
  }

  /**
   * Kind 1 keeps the session in subject, the binder in extra, the peer in connection, and tag is
   * compared with the session's coreInstanceId.
   */
  public MultiStepHandler(long generation, VpnBridgePlugin service, VpnSession session, IBinder binder, ServicePeer answerCall, String tag) {
    this.kind = 1;
    this.generation = generation;
    this.service = service;
    this.subject = session;
    this.extra = binder;
    this.connection = answerCall;
    this.tag = tag;
  }

  @Override public final Object invoke(Object reply) {
    switch (kind) {
      case 0:
        VpnCommandOwner request = (VpnCommandOwner) subject;
        String requestId = (String) extra;
        String terminalStartId = (String) connection;
        boolean cleaned = ((Boolean) reply).booleanValue();
        if (service.attached && generation == service.generation) {
          if (cleaned) {
            VpnControlRecord current = service.getControlStore().loadState();
            // With no stored record, nothing is saved or emitted even though cleanup was
            // confirmed.
            if (current != null) {
              if (!service.getControlStore().saveState(VpnControlRecord.copy(current, null, "stopped", null, null, null, null, 247))) {
                service.failSave(request, null);
              } else {
                Bundle stopped = VpnBundles.buildState("disconnected", null, null, request, null, tag, false);
                stopped.putString("phase", "stopped");
                // The stopped bundle is kept on the plugin as well as emitted.
                service.stoppedStatus = stopped;
                service.emitStatus(stopped);
              }
            }
          } else {
            service.terminalMessage = "VPN core cleanup could not be confirmed";
            service.terminalErrorCode = "ERR_STOP_TIMEOUT";
            service.terminalRequest = request;
            service.getControlStore().saveState(new VpnControlRecord(request.requestId, false, requestId, "terminal", service.terminalErrorCode, service.terminalMessage, requestId, terminalStartId));
            // buildTerminalStatus may return null, in which case nothing is emitted.
            Bundle terminal = service.buildTerminalStatus();
            if (terminal != null) service.emitStatus(terminal);
          }
        }
        return Unit.INSTANCE;
      default:
        VpnSession session = (VpnSession) subject;
        IBinder binder = (IBinder) extra;
        ServicePeer peer = (ServicePeer) connection;
        VpnReply reply1 = (VpnReply) reply;
        Intrinsics.checkNotNullParameter(reply1, "reply");
        // Every check must hold, so a reply from a replaced binder, peer or core instance is
        // dropped.
        if (generation == service.generation && service.currentConnection == session && session.binder == binder && session.peer == peer && Intrinsics.areEqual(session.coreInstanceId, tag)) {
          // probing is cleared whatever the reply holds, once the reply is known to be current.
          session.probing = false;
          // The status is handled from a copy of the bundle; a non-bundle reply or one that
          // handleCoreStatus rejects falls through to the failure handling.
          if (!(reply1 instanceof BundleReply) || !service.handleCoreStatus(session, new Bundle((Bundle) ((BundleReply) reply1).value))) {
            // A dead binder disposes the connection; any other failed bootstrap is retried.
            if (reply1 instanceof FailedResult
                && ((FailedResult) reply1).error instanceof android.os.RemoteException) {
              service.disposeConnection(
                  session, "bootstrap-fallback-dead", true, false);
            } else {
              service.retryBootstrap(session);
            }
          }
        }
        return Unit.INSTANCE;
    }
  }
}
