/*
 * Mutable state for one connection to the VPN service. Each session gets a random UUID as its id
 * and starts active with a 3000 ms timeout. It owns its own state listener and service connection,
 * both built with a reference back to the session; the remaining flags start false and references
 * null.
 */
package app.vpn;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import remote.ServicePeer;

public final class VpnSession {
   public final String sessionId;
   public boolean active;
   public boolean bound;
   public IVpnService transport;
   public IBinder binder;
   public BinderDeathRecipient deathRecipient;
   public final VpnStateListenerStub receiver;
   public final VpnServiceConnection control;
   public String coreInstanceId;
   public boolean statusReceived;
   public boolean coldStartIdle;
   public boolean restoreDone;
   public boolean probing;
   public boolean disposing;
   public boolean awaitingStart;
   public boolean probeStarted;
   public boolean replyPending;
   public boolean retryArmed;
   public boolean identityVerified;
   public boolean bootstrapInFlight;
   public boolean restarted;
   public ParcelFileDescriptor parcelFd;
   public long timeoutMs;
   public Runnable pendingTask;
   public ServicePeer peer;
   public CoreStartWait coreStartWait;

   public VpnSession(VpnBridgePlugin plugin) {
      String id = UUID.randomUUID().toString();
      Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
      this.sessionId = id;
      this.timeoutMs = 3000L;
      this.active = true;
      this.receiver = new VpnStateListenerStub(plugin, this);
      this.control = new VpnServiceConnection(plugin, this);
   }
}
