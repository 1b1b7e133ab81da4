package app.vpn;

import java.util.Arrays;

import A0.w_2;
import K0.IntCallback;
import L0.MethodChannel;
import io.flutter.plugin.platform.c_2;

/**
 * One Runnable for two jobs, chosen by kind. Kind 0 passes flags to an int callback. Any other
 * kind sends a systemUIChange call whose argument is true only when bit 4 is clear.
 */
public final class DispatchTask implements Runnable {
    public final Object payload;
    public final int flags;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                StartAttempt attempt = VpnBridgePlugin.fence;
                IntCallback cb = (IntCallback) payload;
                cb.accept(flags);
                return;
            }
            default: {
                w_2 channelHolder = ((c_2) payload).b.b;
                // 4 is the fullscreen system UI visibility flag
                if ((flags & 4) == 0) {
                    ((MethodChannel) channelHolder.f).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    ((MethodChannel) channelHolder.f).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                return;
            }
        }
    }

    public DispatchTask(Object payload, int flags, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flags = flags;
    }

    public final int kind;
}
