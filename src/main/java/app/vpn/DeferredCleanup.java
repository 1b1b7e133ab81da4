/*
 * Runs one delayed step of a stop attempt, chosen by kind. Kinds 0 and 1 clear their own task
 * field, then act only if the attempt is still VpnBridgePlugin.fence and unfinished: 0 forces the
 * service stop, 1 calls finishStop with false.
 */
package app.vpn;

public final class DeferredCleanup implements Runnable {
  public final int kind;
  public final StartAttempt session;
  public final VpnBridgePlugin service;

  public DeferredCleanup(StartAttempt session, VpnBridgePlugin service, int kind) {
    this.kind = kind;
    this.session = session;
    this.service = service;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        session.timeoutTask = null;
        if (VpnBridgePlugin.fence == session && !session.finished) service.forceStopService(session);
        return;
      case 1:
        session.deadlineTask = null;
        if (VpnBridgePlugin.fence == session && !session.finished) service.finishStop(session, false);
        return;
      default:
        // Unlike the other kinds, this one does not check the fence and calls finishStop with
        // true.
        if (!session.finished) service.finishStop(session, true);
        return;
    }
  }
}
