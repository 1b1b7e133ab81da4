/*
 * Client-side binder proxy that forwards state changes to a remote listener as one-way
 * transactions.
 */
package app.vpn;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class VpnStateListenerProxy implements IVpnStateListener {
  public IBinder remote;

  @Override public final IBinder asBinder() {
    return remote;
  }

  @Override public final void onStateChanged(Bundle state) throws RemoteException {
    Parcel data = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.ralrelix.deernet_app.IVpnStateListener");
      // The 1 marks a non-null Bundle ahead of its contents, as in the AIDL encoding of a
      // parcelable argument.
      data.writeInt(1);
      state.writeToParcel(data, 0);
      // FLAG_ONEWAY returns without waiting for the remote side, so no reply parcel is passed;
      // remote must be set before this is called.
      remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
    } finally {
      data.recycle();
    }
  }
}
