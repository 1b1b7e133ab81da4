/*
 * Immutable record of a core start being waited on: the owning command, an epoch, the core id, the
 * uptime at which it was accepted, and the binder and peer it arrived on. Equality and hashing
 * cover all six fields, so two waits match only when every field matches.
 */
package app.vpn;

import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;
import remote.ServicePeer;

public final class CoreStartWait {
   public final VpnCommandOwner owner;
   public final long epoch;
   public final String coreId;
   public final long acceptedUptimeMs;
   public final IBinder binder;
   public final ServicePeer peer;

   public CoreStartWait(VpnCommandOwner owner, long epoch, String coreId, long acceptedUptimeMs, IBinder binder, ServicePeer peer) {
      // The four reference fields are checked non-null here, which lets hashCode call their
      // hashCode without null guards.
      Intrinsics.checkNotNullParameter(owner, "owner");
      Intrinsics.checkNotNullParameter(coreId, "coreId");
      Intrinsics.checkNotNullParameter(binder, "binder");
      Intrinsics.checkNotNullParameter(peer, "peer");
      this.owner = owner;
      this.epoch = epoch;
      this.coreId = coreId;
      this.acceptedUptimeMs = acceptedUptimeMs;
      this.binder = binder;
      this.peer = peer;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CoreStartWait)) {
         return false;
      } else {
         CoreStartWait wait = (CoreStartWait)other;
         if (!Intrinsics.areEqual(this.owner, wait.owner)) {
            return false;
         } else if (this.epoch != wait.epoch) {
            return false;
         } else if (!Intrinsics.areEqual(this.coreId, wait.coreId)) {
            return false;
         } else if (this.acceptedUptimeMs != wait.acceptedUptimeMs) {
            return false;
         } else if (!Intrinsics.areEqual(this.binder, wait.binder)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.peer, wait.peer);
         }
      }
   }

   public int hashCode() {
      // Each step multiplies by 31 and adds the next field's hash; Long.hashCode folds the two
      // 32-bit halves of a long with XOR.
      return (((((this.owner.hashCode() * 31 + Long.hashCode(this.epoch)) * 31 + this.coreId.hashCode()) * 31 + Long.hashCode(this.acceptedUptimeMs)) * 31 + this.binder.hashCode()) * 31 + this.peer.hashCode());
   }

   public String toString() {
      // Binder and peer print through their own toString.
      return "CoreStartWait(owner=" + this.owner + ", epoch=" + this.epoch + ", coreId=" + this.coreId + ", acceptedUptimeMs=" + this.acceptedUptimeMs + ", binder=" + this.binder + ", peer=" + this.peer + ")";
   }
}
