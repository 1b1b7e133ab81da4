/*
 * Callback the core uses to push each state change as a Bundle.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVpnStateListener extends IInterface {
  void onStateChanged(Bundle state) throws RemoteException;
}
