package app.vpn;

import e1.h_2;

public final class ResultHandler implements d1.l_2 {
  public final int kind;
  public final Object target;

  /**
   * The bind result is recorded only while this attempt is still the fence.
   */
  public ResultHandler(StartAttempt attempt) {
    this.kind = 0;
    this.target = attempt;
  }

  public ResultHandler(r1.c_2 cont, r1.b_2 control) {
    this.kind = 1;
    this.target = cont;
  }

  @Override public final Object i(Object result) {
    switch (kind) {
      case 0:
        StartAttempt attempt = (StartAttempt) target;
        VpnReply reply = (VpnReply) result;
        h_2.e(reply, "reply");
        // Non-bundle replies leave bindAccepted unchanged.
        if (VpnBridgePlugin.fence == attempt && reply instanceof BundleReply) attempt.bindAccepted = (Boolean) ((BundleReply) reply).value;
        return U0.g_2.a;
      default:
        r1.c_2 cont = (r1.c_2) target;
        Throwable error = (Throwable) result;
        // The continuation is resumed with null whatever the throwable.
        cont.e(null);
        return U0.g_2.a;
    }
  }
}
