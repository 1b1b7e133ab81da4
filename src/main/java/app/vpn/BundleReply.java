package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/**
 * A reply carrying the value a call returned. Equality depends only on that value.
 */
public final class BundleReply extends VpnReply {
   public final Object value;

   public BundleReply(Object value) {
      this.value = value;
   }

   public boolean equals(Object other) {
      return this == other || other instanceof BundleReply && Intrinsics.areEqual(this.value, ((BundleReply) other).value);
   }

   public int hashCode() {
      return this.value == null ? 0 : this.value.hashCode();
   }

   public String toString() {
      return "Value(value=" + this.value + ")";
   }
}
