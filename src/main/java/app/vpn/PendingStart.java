/*
 * Immutable record of a start request's owner and the uptime at which it was accepted. Equality
 * and hashing use both fields, so two records for the same owner accepted at different times
 * differ.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class PendingStart {

   public final VpnCommandOwner owner;

   /**
    * Milliseconds from SystemClock.uptimeMillis, as stamped by PendingStartUpdater, so this is
    * time since boot and not wall-clock time.
    */
   public final long acceptedUptimeMs;

   public PendingStart(VpnCommandOwner owner, long acceptedUptimeMs) {
      this.owner = owner;
      this.acceptedUptimeMs = acceptedUptimeMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingStart)) {
         return false;
      } else {
         PendingStart that = (PendingStart)other;
         if (!Intrinsics.areEqual(this.owner, that.owner)) {
            return false;
         } else {
            return this.acceptedUptimeMs == that.acceptedUptimeMs;
         }
      }
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.acceptedUptimeMs) + this.owner.hashCode() * 31;
   }

   @Override
   public final String toString() {
      return "PendingStart(owner=" + this.owner + ", acceptedUptimeMs=" + this.acceptedUptimeMs + ')';
   }
}
