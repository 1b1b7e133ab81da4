package app.vpn;

/**
 * Holds one plugin reference that never changes after construction.
 */
public final class ServiceHolder {
  public final VpnBridgePlugin service;

  public ServiceHolder(VpnBridgePlugin service) {
    this.service = service;
  }
}
