/*
 * Stands in for VpnService.Builder under Robolectric so the service's tunnel setup runs without a
 * device. Each configuring call returns the same builder, so chained calls keep going, and
 * establish() opens the file held in tunFile for reading and writing, which the service then uses
 * as its TUN descriptor.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's VpnService.Builder: Robolectric has no TUN device, so establish() opens the file that
 * VpnHost gives as the TUN descriptor. The other calls only configure a device and are accepted.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * Set from the host before a tunnel is established; establish() cannot open anything while it
     * is null.
     */
    static File tunFile;
    /**
     * The descriptor the latest establish() returned, readable from the host package.
     */
    static ParcelFileDescriptor established;

    /**
     * Robolectric injects the real Builder being shadowed, which every setter hands back.
     */
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // MODE_CREATE makes the file when it is missing; each call opens a new descriptor and
        // replaces the stored one.
        established = ParcelFileDescriptor.open(tunFile,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        return established;
    }
}
