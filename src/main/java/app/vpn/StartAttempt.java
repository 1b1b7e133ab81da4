package app.vpn;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;

/**
 * Mutable progress of one start. createdUptimeMs is uptime-based and also caps how long an exit
 * wait may run.
 */
public final class StartAttempt {
   public final VpnCommandOwner owner;
   public final long createdUptimeMs;
   /**
    * Raw list, created empty.
    */
   public final ArrayList pendingCallbacks;
   public int stage;
   public boolean started;
   public boolean failed;
   public boolean cancelled;
   public boolean finished;
   public boolean bound;
   public boolean stopping;
   public VpnSession session;
   public ParcelFileDescriptor descriptor;
   public DeferredCleanup sessionCleanup;
   public DeferredCleanup serviceCleanup;
   public String coreInstanceId;
   public boolean released;
   public String terminalMessage;
   public String errorCode;

   public StartAttempt(VpnCommandOwner owner, long createdUptimeMs) {
      this.owner = owner;
      this.createdUptimeMs = createdUptimeMs;
      this.pendingCallbacks = new ArrayList();
   }
}
