package remote;

import android.os.IBinder;

/**
 * One bind of the VPN service: a new peer per bind, holding that bind's binder and the core id
 * that the identity reply stamps on it.
 */
public final class ServicePeer {
    public final IBinder binder;
    public String coreId;

    public ServicePeer(IBinder binder) {
        this.binder = binder;
    }
}
