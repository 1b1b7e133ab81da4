/*
 * A VpnReply that carries the exception from a failed call.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class FailedResult extends VpnReply {
   public final Exception error;

   public FailedResult(Exception error) {
      this.error = error;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FailedResult)) {
         return false;
      } else {
         FailedResult result = (FailedResult)other;
         // Exception does not override equals, so two results are equal only when they hold the
         // same exception object, or both hold null.
         return !Intrinsics.areEqual(this.error, result.error) ? false : true;
      }
   }

   public int hashCode() {
      return this.error.hashCode();
   }

   public String toString() {
      return "Failed(error=" + this.error + ")";
   }
}
