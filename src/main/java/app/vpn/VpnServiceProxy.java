package app.vpn;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IVpnService over the binder of a service in another process. Transaction codes and parcels
 * mirror VpnServiceBinder.onTransact. A RemoteException reaches the caller unchanged, so a dead
 * binder can be told from other failures.
 */
public final class VpnServiceProxy implements IVpnService {
  public static final String DESCRIPTOR = "com.ralrelix.deernet_app.IVpnService";

  public IBinder binder;

  @Override public final IBinder asBinder() {
    return binder;
  }

  @Override public final Bundle getState() {
    return readBundle(call(IBinder.FIRST_CALL_TRANSACTION, null));
  }

  @Override public final Bundle getStatus() {
    return readBundle(call(IBinder.FIRST_CALL_TRANSACTION + 1, null));
  }

  @Override public final long[] getTrafficStats() {
    Parcel reply = call(IBinder.FIRST_CALL_TRANSACTION + 2, null);
    try {
      return reply.createLongArray();
    } finally {
      reply.recycle();
    }
  }

  @Override public final void registerListener(IVpnStateListener cb) {
    call(IBinder.FIRST_CALL_TRANSACTION + 3, cb).recycle();
  }

  @Override public final void unregisterListener(IVpnStateListener cb) {
    call(IBinder.FIRST_CALL_TRANSACTION + 4, cb).recycle();
  }

  @Override public final void stop() {
    call(IBinder.FIRST_CALL_TRANSACTION + 5, null).recycle();
  }

  /** Sends one call, with the listener's binder when one is given, and returns the checked reply. */
  private Parcel call(int code, IVpnStateListener listener) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCRIPTOR);
      if (code == IBinder.FIRST_CALL_TRANSACTION + 3 || code == IBinder.FIRST_CALL_TRANSACTION + 4) {
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
      }
      binder.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RemoteException e) {
      reply.recycle();
      throw DelayedTask.<RuntimeException>sneakyThrow(e);
    } finally {
      data.recycle();
    }
  }

  private static Bundle readBundle(Parcel reply) {
    try {
      return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    } finally {
      reply.recycle();
    }
  }
}
