/*
 * The fields are typed Object, and each constructor fixes kind, so run must cast them back the way
 * that constructor stored them; for kind 0, port carries the mode passed to stopTunnel. Kind 0
 * compares start ids from the stop owner, the service's active start and the stored control
 * record. It then either hands the stop to stopTunnel with a ResultCallback or answers the
 * receiver with an ERR_STOP_REJECTED state. Kind 1 resolves the host, connects over the network
 * the plugin finds and posts the latency back through plugin.handler.
 */
package app.vpn;

import android.net.Network;
import android.os.ResultReceiver;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

// Kind 0 handles a stop request for the service; kind 1 measures the TCP connect
// latency to a host and reports it (-1 on failure).
public final class ConnectProbeTask implements Runnable {
   public final int kind;
   public final Object owner;
   public final Object target;
   public final int port;
   public final Object callback;

   public ConnectProbeTask(VpnCommandOwner owner, DeerdeerVpnService service, ResultReceiver receiver, int port) {
      this.kind = 0;
      this.owner = owner;
      this.target = service;
      this.callback = receiver;
      this.port = port;
   }

   public ConnectProbeTask(VpnBridgePlugin plugin, String host, int port, MethodChannel.Result resultSink) {
      this.kind = 1;
      this.owner = plugin;
      this.target = host;
      this.port = port;
      this.callback = resultSink;
   }

   public final void run() {
      switch(this.kind) {
      case 0: {
         VpnCommandOwner stopOwner = (VpnCommandOwner)this.owner;
         DeerdeerVpnService service = (DeerdeerVpnService)this.target;
         ResultReceiver receiver = (ResultReceiver)this.callback;
         int mode = this.port;
         boolean tunnelRunning = DeerdeerVpnService.tunnelRunning;
         String parentStartId = stopOwner.parentStartId;
         VpnCommandOwner activeStart = service.activeStart;
         // The active start is identified by its parentStartId, falling back to its requestId; it
         // stays null when the service has no active start.
         String activeStartId = null;
         if (activeStart != null) {
            activeStartId = activeStart.parentStartId;
            if (activeStartId == null) {
               activeStartId = activeStart.requestId;
            }
         }

         VpnControlRecord record = service.getOwnershipStore().loadState();
         boolean userStop = stopOwner.cause.equals("notification_stop") || stopOwner.cause.equals("revoke");

         // A user stop must target the active start; any other stop needs a stored record
         // that no longer wants the tunnel for this start.
         boolean accepted;
         if (userStop) {
            accepted = parentStartId != null && parentStartId.equals(activeStartId);
         } else {
            accepted = record != null && !record.desiredOn && Intrinsics.areEqual(record.startId, parentStartId);
         }

         // An accepted stop is still refused when an active start exists under another id. For
         // example, a stored record with startId A and desiredOn false accepts an owner whose
         // parent is A, but an active start B rejects it.
         if (accepted && (activeStartId == null || Intrinsics.areEqual(parentStartId, activeStartId))) {
            if (userStop) {
               service.writeTerminalError(stopOwner, "ERR_NATIVE_STOP", "VPN stop requested", false, "stopping");
            }

            // The third argument is true exactly when there is no receiver to answer.
            service.stopTunnel(stopOwner, mode, receiver == null, new ResultCallback(receiver, service, stopOwner));
         } else if (receiver != null) {
            receiver.send(1, VpnBundles.buildStateWithDefaults(service.connectionState, service.serverName, service.errorMessage, stopOwner, service.coreInstanceId, "ERR_STOP_REJECTED", 64));
         }

         return;
      }
      default: {
         VpnBridgePlugin plugin = (VpnBridgePlugin)this.owner;
         String host = (String)this.target;
         int port = this.port;
         MethodChannel.Result resultSink = (MethodChannel.Result)this.callback;
         int latencyMs;
         Socket socket = null;

         try {
            InetAddress address = InetAddress.getByName(host);
            socket = new Socket();
            Network network = plugin.findUsableNetwork();
            if (network != null) {
               network.bindSocket(socket);
            }

            // Timing starts after name lookup and binding, so the latency covers only the connect.
            // It is truncated to whole milliseconds: 12,345,678 ns gives 12.
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(address, port), 3000);
            latencyMs = (int)((System.nanoTime() - start) / 1000000L);
            if (latencyMs < 0) {
               latencyMs = 0;
            }
         } catch (Exception e) {
            // Any failure, including lookup, binding, refusal or the 3000 ms connect timeout,
            // reports -1.
            latencyMs = -1;
         } finally {
            if (socket != null) {
               try {
                  socket.close();
               } catch (Exception ignored) {
               }
            }
         }

         // Posting to plugin.handler means the result sink is called on that handler's thread, not
         // on the probing thread.
         plugin.handler.post(new DispatchTask(resultSink, latencyMs, 0));
         return;
      }
      }
   }
}
