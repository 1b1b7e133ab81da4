/*
 * Records whether the core is ready for a start attempt, from the reply to a readiness query.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultHandler implements Function1 {
  public final int kind;
  public final Object target;

  public ResultHandler(StartAttempt attempt) {
    this.kind = 0;
    this.target = attempt;
  }

  @Override public final Object invoke(Object result) {
    switch (kind) {
      default:
        StartAttempt attempt = (StartAttempt) target;
        VpnReply reply = (VpnReply) result;
        Intrinsics.checkNotNullParameter(reply, "reply");
        // Non-bundle replies leave coreReady unchanged.
        if (VpnBridgePlugin.fence == attempt && reply instanceof BundleReply) attempt.coreReady = (Boolean) ((BundleReply) reply).value;
        return Unit.INSTANCE;
    }
  }
}
