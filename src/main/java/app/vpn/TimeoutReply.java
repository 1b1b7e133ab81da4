package app.vpn;

/**
 * The reply of a call that did not finish before its timeout.
 */
public final class TimeoutReply extends VpnReply {
   public static final TimeoutReply INSTANCE = new TimeoutReply();

   private TimeoutReply() {}

   public String toString() {
      return "Timeout";
   }
}
