/*
 * Immutable lease tying a command owner to an epoch and the uptime in milliseconds at which it was
 * issued.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class StartLease {
   public final VpnCommandOwner owner;
   public final long epoch;
   public final long issuedUptimeMs;

   public StartLease(VpnCommandOwner owner, long epoch, long issuedUptimeMs) {
      Intrinsics.checkNotNullParameter(owner, "owner");
      this.owner = owner;
      this.epoch = epoch;
      this.issuedUptimeMs = issuedUptimeMs;
   }

   /**
    * Two leases are equal only when owner, epoch and issue time all match, so reissuing for the
    * same owner at a new epoch yields a different lease.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof StartLease)) {
         return false;
      } else {
         StartLease lease = (StartLease)other;
         if (!Intrinsics.areEqual(this.owner, lease.owner)) {
            return false;
         } else if (this.epoch != lease.epoch) {
            return false;
         } else {
            return this.issuedUptimeMs == lease.issuedUptimeMs;
         }
      }
   }

   /**
    * Owner is checked non-null, so its hashCode needs no null guard.
    */
   public int hashCode() {
      return (this.owner.hashCode() * 31 + Long.hashCode(this.epoch)) * 31 + Long.hashCode(this.issuedUptimeMs);
   }

   public String toString() {
      return "StartLease(owner=" + this.owner + ", epoch=" + this.epoch + ", issuedUptimeMs=" + this.issuedUptimeMs + ")";
   }
}
