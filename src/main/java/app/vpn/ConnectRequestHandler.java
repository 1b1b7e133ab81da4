/*
 * Completes an explicit connect once a preceding step reports, as a Boolean, whether it was
 * accepted. A detached plugin or a changed generation answers the caller with
 * VPN_REQUEST_SUPERSEDED and changes nothing. A rejection stores a terminal stop-timeout record,
 * answers the caller with an error and emits an error status. An acceptance persists a "starting"
 * record, clears earlier terminal state, marks user intent and a pending reconnect, arms recovery,
 * then starts and binds the core before replying with the request ids.
 */
package app.vpn;

import android.app.Activity;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class ConnectRequestHandler implements Function1 {
  public final VpnBridgePlugin service;
  public final long generation;
  public final MethodChannel.Result callback;
  public final VpnCommandOwner request;
  public final String requestId;
  public final String endpoint;
  public final String profileName;
  public final String parentStartId;

  public ConnectRequestHandler(VpnBridgePlugin service, long generation, MethodChannel.Result callback, VpnCommandOwner request, String requestId, String endpoint, String profileName, String parentStartId) {
    this.service = service;
    this.generation = generation;
    this.callback = callback;
    this.request = request;
    this.requestId = requestId;
    this.endpoint = endpoint;
    this.profileName = profileName;
    this.parentStartId = parentStartId;
  }

  @Override public final Object invoke(Object accepted) {
    // generation is captured when the handler is created, so any change since then makes this
    // reply stale.
    if (service.attached && generation == service.generation) {
      // The terminal fields are set first so the saved record, the error reply and the emitted
      // status all carry the same code and message.
      if (!((Boolean) accepted).booleanValue()) {
        service.terminalMessage = "VPN core cleanup could not be confirmed";
        service.terminalErrorCode = "ERR_STOP_TIMEOUT";
        service.terminalRequest = request;
        service.getControlStore().saveState(new VpnControlRecord(requestId, false, endpoint, "terminal", service.terminalErrorCode, service.terminalMessage, requestId, "prepare_start"));
        callback.error("VPN_DISCONNECT_TIMEOUT", service.terminalMessage, null);
        service.emitStatus(VpnBundles.buildState("error", profileName, service.terminalMessage, request, null, service.terminalErrorCode, true));
      } else if (!service.getControlStore().saveState(new VpnControlRecord(requestId, true, requestId, "starting", null, null, null, null))) {
        service.failSave(request, callback);
      } else {
        // Earlier terminal state is cleared in memory and on disk so a new attempt does not report
        // an old failure.
        service.currentRequest = request;
        service.terminalMessage = null;
        service.terminalErrorCode = null;
        service.terminalRequest = null;
        service.clearTerminalErrorFile();
        service.getPreferences().edit().putBoolean("vpn_user_intent", true).apply();
        service.reconnectPending = true;
        // POST_NOTIFICATIONS is a runtime permission from API 33; checkSelfPermission returns
        // nonzero when it is not granted, and any failure to ask is ignored so the connect goes
        // on.
        if (Build.VERSION.SDK_INT >= 33) {
          final Activity activity = service.activity;
          if (activity != null && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            try {
              activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 2);
            } catch (Exception ignored) {
            }
          }
        }
        service.armRecovery("explicit connect");
        try {
          service.startCore(request, null);
          service.ensureCoreBound("connect");
          // coreInstanceId is null in the reply when no connection exists yet.
          callback.success(MapsKt.mapOf(new Pair("accepted", Boolean.TRUE), new Pair("requestId", requestId), new Pair("parentStartId", parentStartId), new Pair("coreInstanceId", service.currentConnection != null ? service.currentConnection.coreInstanceId : null)));
        } catch (Exception e) {
          // Any exception from starting or binding the core is reported as the same terminal error
          // and error reply.
          VpnBridgePlugin.reportTerminalError(service, "System blocked VPN service start", "ERR_FGS_REJECTED");
          callback.error("VPN_SERVICE_START_BLOCKED", "System blocked VPN service start", null);
        }
      }
    } else {
      callback.error("VPN_REQUEST_SUPERSEDED", "VPN request was superseded", null);
    }
    return Unit.INSTANCE;
  }
}
