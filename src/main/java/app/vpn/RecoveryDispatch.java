/*
 * Immutable record pairing a command owner with an epoch and the uptime in milliseconds at which
 * the dispatch falls due. Equality and hashing cover all three fields, so records for the same
 * owner with a different epoch or due time are distinct.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveryDispatch {
   public final VpnCommandOwner owner;
   public final long epoch;
   public final long dueUptimeMs;

   public RecoveryDispatch(VpnCommandOwner owner, long epoch, long dueUptimeMs) {
      Intrinsics.checkNotNullParameter(owner, "owner");
      this.owner = owner;
      this.epoch = epoch;
      this.dueUptimeMs = dueUptimeMs;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RecoveryDispatch)) {
         return false;
      } else {
         RecoveryDispatch dispatch = (RecoveryDispatch)other;
         if (!Intrinsics.areEqual(this.owner, dispatch.owner)) {
            return false;
         } else if (this.epoch != dispatch.epoch) {
            return false;
         } else {
            return this.dueUptimeMs == dispatch.dueUptimeMs;
         }
      }
   }

   public int hashCode() {
      // Owner is checked non-null in the constructor, so its hashCode is called without a guard;
      // the longs fold through Long.hashCode.
      return (this.owner.hashCode() * 31 + Long.hashCode(this.epoch)) * 31 + Long.hashCode(this.dueUptimeMs);
   }

   public String toString() {
      return "RecoveryDispatch(owner=" + this.owner + ", epoch=" + this.epoch + ", dueUptimeMs=" + this.dueUptimeMs + ")";
   }
}
