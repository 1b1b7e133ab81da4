/*
 * Exposes the VPN service to other processes over Binder. onTransact decodes transaction codes 1
 * to 6 into state, status, traffic, listener registration and stop calls on this same object. Each
 * call reads service fields or hands work to the service. Queries are answered on the binder
 * thread, while stop is handed to the service's work executor.
 */
package app.vpn;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import actions.ActionRunnable;

import com.ralrelix.deernet_app.DeerdeerVpnService;
import com.ralrelix.deernet_app.HevSocks5Tunnel;

/**
 * Binder implementation of IVpnService backed by DeerdeerVpnService.
 */
public final class VpnServiceBinder extends Binder implements IVpnService {
    public static final int DEFAULT_FLAGS = 0;

    public final DeerdeerVpnService service;

    public VpnServiceBinder(DeerdeerVpnService service) {
        super();
        this.service = service;
        // Registering under the descriptor lets queryLocalInterface return this object to
        // same-process callers instead of a proxy.
        attachInterface(this, "com.ralrelix.deernet_app.IVpnService");
    }

    @Override
    public Bundle getState() {
        return service.buildStatusBundle();
    }

    @Override
    public void stop() {
        // Hands the stop to the work executor rather than running it on the binder thread.
        service.workExecutor.execute(new ActionRunnable(3, service));
    }

    @Override
    public Bundle getStatus() {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("coreInstanceId", service.coreInstanceId);
        b.putInt("pid", android.os.Process.myPid());
        ParcelFileDescriptor pidfd = service.coreHandle;
        // pidfd is added only when the service holds a core handle, so callers must treat the key
        // as optional.
        if (pidfd != null) b.putParcelable("pidfd", pidfd);
        return b;
    }

    @Override
    public long[] getTrafficStats() {
        try {
            // The native stats call fills four counters, and only indexes 1 and 3 are returned, as
            // a two-element array.
            long[] st = new long[4];
            HevSocks5Tunnel.INSTANCE.stats(st);
            return new long[]{st[1], st[3]};
        } catch (Exception e) {
            // Any failure yields an empty array, so callers must check the length before reading
            // both values.
            return new long[0];
        }
    }

    @Override
    public void registerListener(IVpnStateListener listener) {
        if (listener != null) service.statusCallbacks.register(listener);
    }

    @Override
    public void unregisterListener(IVpnStateListener listener) {
        if (listener != null) service.statusCallbacks.unregister(listener);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Call codes must start with the interface token written by the caller, and
        // enforceInterface throws on a mismatch.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.ralrelix.deernet_app.IVpnService");
        }
        // INTERFACE_TRANSACTION falls outside the call range, so it is answered before the switch
        // with the descriptor alone.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.ralrelix.deernet_app.IVpnService");
            return true;
        }
        IVpnStateListener listener = null;
        VpnStateListenerProxy proxy;
        switch (code) {
            case 1: {
                Bundle state = getState();
                reply.writeNoException();
                // The 1 before the Bundle marks a non-null value for the reader, and flag 1 is the
                // return-value write flag.
                reply.writeInt(1);
                state.writeToParcel(reply, 1);
                return true;
            }
            case 2: {
                Bundle status = getStatus();
                reply.writeNoException();
                reply.writeInt(1);
                status.writeToParcel(reply, 1);
                return true;
            }
            case 3: {
                long[] stats = getTrafficStats();
                reply.writeNoException();
                // writeLongArray also writes the length, so an empty array from a failed stats
                // read arrives as length 0.
                reply.writeLongArray(stats);
                return true;
            }
            case 4: {
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    // A listener in this same process is used directly, and a remote one is
                    // wrapped in a proxy that holds its binder.
                    IInterface local = binder.queryLocalInterface("com.ralrelix.deernet_app.IVpnStateListener");
                    if (local instanceof IVpnStateListener) {
                        listener = (IVpnStateListener) local;
                    } else {
                        proxy = new VpnStateListenerProxy();
                        listener = proxy;
                        proxy.remote = binder;
                    }
                }
                // A null binder leaves listener null, which registerListener ignores.
                registerListener(listener);
                reply.writeNoException();
                return true;
            }
            case 5: {
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface local = binder.queryLocalInterface("com.ralrelix.deernet_app.IVpnStateListener");
                    if (local instanceof IVpnStateListener) {
                        listener = (IVpnStateListener) local;
                    } else {
                        proxy = new VpnStateListenerProxy();
                        listener = proxy;
                        proxy.remote = binder;
                    }
                }
                unregisterListener(listener);
                reply.writeNoException();
                return true;
            }
            case 6:
                stop();
                reply.writeNoException();
                return true;
            default:
                // Codes not matched above go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
