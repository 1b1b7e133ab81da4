/*
 * Identifies a command by its request id, the start it belongs to and an optional cause.
 * ConnectProbeTask matches parentStartId against the active start and the stored record.
 * CoreInstanceReceiver matches requestId and parentStartId against replies.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class VpnCommandOwner {
   public final String requestId;
   public final String parentStartId;
   public final String cause;

   public VpnCommandOwner(String requestId, String parentStartId, String cause) {
      // Only requestId is required; parentStartId and cause may be null, and Intrinsics.areEqual
      // in equals treats two nulls as equal.
      Intrinsics.checkNotNullParameter(requestId, "requestId");
      this.requestId = requestId;
      this.parentStartId = parentStartId;
      this.cause = cause;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof VpnCommandOwner)) {
         return false;
      } else {
         VpnCommandOwner owner = (VpnCommandOwner)other;
         if (!Intrinsics.areEqual(this.requestId, owner.requestId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parentStartId, owner.parentStartId)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.cause, owner.cause);
         }
      }
   }

   /**
    * Matches equals. A null parentStartId or cause hashes as 0, just as Intrinsics.areEqual treats
    * two nulls as equal.
    */
   public int hashCode() {
      int result = this.requestId.hashCode();
      String parent = this.parentStartId;
      int parentHash;
      if (parent == null) {
         parentHash = 0;
      } else {
         parentHash = parent.hashCode();
      }

      // For example, a requestId hash r, no parent and a cause hash c give (r*31 + 0)*31 + c.
      result = (result * 31 + parentHash) * 31;
      return result + (this.cause == null ? 0 : this.cause.hashCode());
   }

   public String toString() {
      return "VpnCommandOwner(requestId=" + this.requestId + ", parentStartId=" + this.parentStartId + ", cause=" + this.cause + ")";
   }
}
