/*
 * Completes a disconnect once the core stop reports, as a Boolean, whether it was confirmed. A
 * detached plugin or changed generation answers with VPN_REQUEST_SUPERSEDED. An unconfirmed stop
 * stores a terminal stop-timeout record and answers with an error. A confirmed stop persists a
 * stopped or terminal record, depending on whether the cause is one of the three manual causes and
 * whether a terminal error is held, then replies success and emits "disconnected" unless a
 * terminal error remains.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class DisconnectRequestHandler implements Function1 {
  public final VpnBridgePlugin service;
  public final long generation;
  public final MethodChannel.Result callback;
  public final VpnCommandOwner request;
  public final String requestId;

  public DisconnectRequestHandler(VpnBridgePlugin service, long generation, MethodChannel.Result callback, VpnCommandOwner request, String requestId) {
    this.service = service;
    this.generation = generation;
    this.callback = callback;
    this.request = request;
    this.requestId = requestId;
  }

  @Override public final Object invoke(Object stopped) {
    String cause = request.cause;
    if (service.attached && generation == service.generation) {
      if (!((Boolean) stopped).booleanValue()) {
        service.terminalErrorCode = "ERR_STOP_TIMEOUT";
        service.terminalRequest = request;
        service.terminalMessage = "VPN core cleanup could not be confirmed";
        // The record is saved before the error reply, and its outcome is not checked on this path.
        service.getControlStore().saveState(new VpnControlRecord(request.requestId, false, requestId, "terminal", service.terminalErrorCode, service.terminalMessage, request.parentStartId, cause));
        callback.error("VPN_DISCONNECT_TIMEOUT", service.terminalMessage, null);
        service.emitStatus(VpnBundles.buildState("error", service.getPreferences().getString("vpn_server_name", null), service.terminalMessage, request, null, service.terminalErrorCode, true));
      } else {
        // Only the three listed cause strings count as manual; any other cause, including null,
        // does not.
        boolean manual = SetsKt.setOf(new String[] { "manual_stop", "user_stop", "explicit_stop" }).contains(cause);
        // A user-requested stop is recorded as stopped; other stops keep an existing terminal error.
        String phase = !manual && service.terminalMessage != null ? "terminal" : "stopped";
        String terminalCode = manual ? null : service.terminalErrorCode;
        String terminalMessage = manual ? null : service.terminalMessage;
        VpnControlRecord last;
        // Example: cause "network_lost" with terminalMessage set gives phase "terminal", keeps the
        // code and message, and takes terminalStartId from the last stored record, or null if none
        // is stored.
        String terminalStart = !manual && (last = service.getControlStore().loadState()) != null ? last.terminalStartId : null;
        if (!service.getControlStore().saveState(new VpnControlRecord(request.requestId, false, requestId, phase, terminalCode, terminalMessage, terminalStart, cause))) {
          // If the record cannot be saved, failSave handles the caller and no in-memory state is
          // cleared.
          service.failSave(request, callback);
        } else {
          if (manual) {
            service.terminalMessage = null;
            service.terminalErrorCode = null;
            service.terminalRequest = null;
            service.clearTerminalErrorFile();
          }
          callback.success(MapsKt.mapOf(new Pair("stopped", Boolean.TRUE), new Pair("requestId", request.requestId), new Pair("parentStartId", request.parentStartId)));
          // After a manual stop terminalMessage is null, so "disconnected" is always emitted; a
          // stop that kept a terminal error emits nothing here.
          if (service.terminalMessage == null) service.emitStatus(VpnBundles.buildStateWithDefaults("disconnected", null, null, request, null, null, 96));
        }
      }
    } else {
      callback.error("VPN_REQUEST_SUPERSEDED", "VPN request was superseded", null);
    }
    return Unit.INSTANCE;
  }
}
