/*
 * Mutable state for one start attempt. Only the owner, creation time and callback list are fixed;
 * flags start false, the retry count at zero and references at null until set.
 */
package app.vpn;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;

public final class StartAttempt {
   public final VpnCommandOwner owner;
   /**
    * DelayedTask uses this value as the latest uptime its exit wait may reach.
    */
   public final long createdUptimeMs;
   public final ArrayList pendingCallbacks;
   public int retryCount;
   public boolean coreReady;
   public boolean exitConfirmed;
   public boolean closing;
   public boolean finished;
   public boolean adopted;
   public boolean retrying;
   public VpnSession session;
   public ParcelFileDescriptor descriptor;
   public DeferredCleanup timeoutTask;
   public DeferredCleanup deadlineTask;
   public String coreInstanceId;
   public boolean stopped;
   public boolean probed;
   public String pendingCoreId;
   public String observedCoreId;

   public StartAttempt(VpnCommandOwner owner, long createdUptimeMs) {
      this.owner = owner;
      this.createdUptimeMs = createdUptimeMs;
      this.pendingCallbacks = new ArrayList();
   }
}
