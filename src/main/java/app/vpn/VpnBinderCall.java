/*
 * Wraps one deferred call chosen by kind: kinds 0 to 5 query the core binder for traffic stats,
 * state or status, and any other kind builds a VpnStateStore for the service.
 */
package app.vpn;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import kotlin.jvm.functions.Function0;

/** Deferred binder query, or control store construction for the service. */
public final class VpnBinderCall implements Function0 {
  public final int kind;
  public final Object target;

  public VpnBinderCall(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final Object invoke() {
    switch (kind) {
      case 0:
        return ((IVpnService) target).getTrafficStats();
      case 1:
        // Kinds 1, 2, 4 and 5 make the same getState call.
        return ((IVpnService) target).getState();
      case 2:
        return ((IVpnService) target).getState();
      case 3:
        return ((IVpnService) target).getStatus();
      case 4:
        return ((IVpnService) target).getState();
      case 5:
        return ((IVpnService) target).getState();
      default:
        return new VpnStateStore((DeerdeerVpnService) target);
    }
  }
}
