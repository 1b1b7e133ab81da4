package app.vpn;

import kotlin.jvm.functions.Function0;

/**
 * Holds one plugin reference that never changes after construction. VpnExecutor schedules its
 * timeouts and reply deliveries on the plugin's handler through it.
 */
public final class ServiceHolder {
  public final VpnBridgePlugin service;

  public ServiceHolder(VpnBridgePlugin service) {
    this.service = service;
  }

  /** Posts the task after delayMs; the returned holder names the posted Runnable for cancelling. */
  public SessionChannelHolder schedule(long delayMs, Function0<?> task) {
    Runnable channel = task::invoke;
    service.handler.postDelayed(channel, delayMs);
    return new SessionChannelHolder(service, channel);
  }
}
