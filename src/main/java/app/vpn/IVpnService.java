/*
 * Binder interface of the VPN core service: listener registration, state, status, traffic queries
 * and stop.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IInterface;

public interface IVpnService extends IInterface {
  void registerListener(IVpnStateListener cb);

  void unregisterListener(IVpnStateListener cb);

  Bundle getState();

  long[] getTrafficStats();

  Bundle getStatus();

  void stop();
}
