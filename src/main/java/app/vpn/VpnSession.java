package app.vpn;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.util.UUID;

import checks.Checks;
import support.Peer;

/**
 * Every flag starts false except active. Each instance gets its own random id and a 3000 ms
 * default timeout.
 */
public final class VpnSession {
   public final String sessionId;
   public boolean active;
   public boolean bound;
   public IVpnService transport;
   public IBinder binder;
   public BinderDeathRecipient deathRecipient;
   public final VpnStateListenerStub receiver;
   public final VpnServiceConnection control;
   public String coreId;
   public boolean coreStarted;
   public boolean coreReady;
   public boolean failed;
   public boolean cancelled;
   public boolean disposed;
   public boolean stopping;
   public boolean released;
   public boolean connected;
   public ParcelFileDescriptor parcelFd;
   public long timeoutMs;
   public Runnable timeoutTask;
   public Peer peer;
   public CoreStartWait startWait;

   public VpnSession(VpnBridgePlugin plugin) {
      String id = UUID.randomUUID().toString();
      Checks.checkNotNullExpressionValue(id, "toString(...)");
      this.sessionId = id;
      this.timeoutMs = 3000L;
      this.active = true;
      // The receiver and the control connection both hold this session, so their callbacks route
      // back to it.
      this.receiver = new VpnStateListenerStub(plugin, this);
      this.control = new VpnServiceConnection(plugin, this);
   }
}
