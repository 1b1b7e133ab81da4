/*
 * Completes a Flutter MethodChannel result with the int flags boxed as its success value; any kind
 * other than 0 makes run a no-op.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 0 passes flags to a method result.
 */
public final class DispatchTask implements Runnable {
    public final Object payload;
    public final int flags;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MethodChannel.Result cb = (MethodChannel.Result) payload;
                cb.success(flags);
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
