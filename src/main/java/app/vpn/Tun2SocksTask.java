/*
 * Runs on a service executor either to launch tun2socks or to report a failed start. In mode 1 the
 * config text is handed to the native tunnel with the tun descriptor. When that call returns, the
 * service's tunStopping flag tells an intended stop apart from an unexpected exit, and an
 * unexpected exit is passed to VpnExitTask on the work executor. Mode 0 and every other mode call
 * failStart with the same reason code.
 */
package app.vpn;

import android.util.Log;

import com.ralrelix.deernet_app.DeerdeerVpnService;
import com.ralrelix.deernet_app.HevSocks5Tunnel;

import kotlin.text.Charsets;

/**
 * Work unit for the VPN service: mode 1 runs tun2socks on the given descriptor,
 * the other modes report a rejected foreground-service start.
 */
public final class Tun2SocksTask implements Runnable {
    public final int mode;
    public final DeerdeerVpnService service;
    public final int tunFd;
    public final VpnCommandOwner owner;
    public final String config;

    /**
     * This form takes the mode explicitly; the four-argument form below always builds mode 1.
     */
    public Tun2SocksTask(DeerdeerVpnService service, int tunFd, VpnCommandOwner owner, String config, int mode) {
        this.mode = mode;
        this.service = service;
        this.tunFd = tunFd;
        this.owner = owner;
        this.config = config;
    }

    public Tun2SocksTask(String config, int tunFd, DeerdeerVpnService service, VpnCommandOwner owner) {
        this.mode = 1;
        this.config = config;
        this.tunFd = tunFd;
        this.service = service;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                service.failStart(tunFd, owner, config, "ERR_FGS_REJECTED");
                return;
            }
            default: {
                service.failStart(tunFd, owner, config, "ERR_FGS_REJECTED");
                return;
            }
            case 1: {
                // The native entry takes raw bytes plus their length, so the length counts UTF-8
                // bytes, not characters; a config holding one two-byte character counts two.
                byte[] bytes = this.config.getBytes(Charsets.UTF_8);
                // The value returned when the tunnel ends is its result code, which is logged and
                // passed on.
                int result = HevSocks5Tunnel.INSTANCE.mainFromStr(bytes, bytes.length, tunFd);
                if (service.tunStopping) {
                    Log.i("DeerdeerVpnService", "tun2socks stopped (result=" + result + ")");
                } else {
                    Log.w("DeerdeerVpnService", "tun2socks exited unexpectedly (result=" + result + ")");
                    // The result goes into VpnExitTask's int slot, which its mode 1 reads as the
                    // exit code.
                    service.workExecutor.execute(new VpnExitTask(service, owner, result));
                }
                return;
            }
        }
    }
}
