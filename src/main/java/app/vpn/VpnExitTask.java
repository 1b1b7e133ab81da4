/*
 * Either restarts a tunnel or handles an unexpected tun2socks exit, chosen by mode. Mode 0 calls
 * startTunnel with only the stored int and the owner. Mode 1 first checks that the exit belongs to
 * the current connected start. It then clears the tun2socks thread reference, stops Xray, marks
 * the owner's state reconnecting and kills its own process.
 */
package app.vpn;

import android.util.Log;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import kotlin.jvm.internal.Intrinsics;


public final class VpnExitTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int tunFd;
    public final Object owner;

    /**
     * The int slot means something different per mode: startTunnel's first argument in mode 0, the
     * tun2socks result in mode 1.
     */
    public VpnExitTask(int tunFd, int mode, Object target, Object owner) {
        this.mode = mode;
        this.target = target;
        this.tunFd = tunFd;
        this.owner = owner;
    }

    /**
     * Always mode 1; the int passed here is a tun2socks result code, not a descriptor.
     */
    public VpnExitTask(DeerdeerVpnService target, VpnCommandOwner owner, int tunFd) {
        this.mode = 1;
        this.target = target;
        this.owner = owner;
        this.tunFd = tunFd;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ((DeerdeerVpnService) target).startTunnel(tunFd, (VpnCommandOwner) owner, null, null);
                return;
            }
            case 1: {
                DeerdeerVpnService service = (DeerdeerVpnService) target;
                VpnCommandOwner owner = (VpnCommandOwner) this.owner;
                int tunFd = this.tunFd;
                VpnCommandOwner active = service.activeStart;
                // Only the exit of the currently active start restarts the core process.
                boolean staleExit = !service.connected || !Intrinsics.areEqual(active != null ? active.requestId : null, owner.requestId);
                // An exit from request r1 after r2 became active, or after the service
                // disconnected, returns here with no side effects.
                if (staleExit) return;
                Log.w("DeerdeerVpnService", "tun2socks unexpected exit (result=" + tunFd + ") \u2014 restarting :core process for clean lwIP");
                service.tun2socksThread = null;
                service.stopXray();
                // State is updated only while the service still counts this owner as its start, so
                // another owner's state is left alone.
                if (service.isStartOwned(owner)) {
                    service.updateState("reconnecting", owner, "tun2socks exited (" + tunFd + ")", null, false);
                }
                // Killing the current process ends everything running in it, so the cleanup and
                // state update above must come first.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        }
    }
}
