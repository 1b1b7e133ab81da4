/*
 * Runs one of two deferred jobs picked by kind: kind 0 delivers a timeout reply to a callback at
 * most once, and any other kind finishes closing a stop attempt. first and second hold that kind's
 * two arguments untyped.
 */
package app.vpn;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class DeferredTask implements Function0 {
    @Override
    public final Object invoke() {
        Unit unit;
        switch (this.kind) {
            case 0: {
                AtomicBoolean pending = (AtomicBoolean) this.first;
                Function1 callback = (Function1) this.second;
                // Only the caller that flips the shared flag from false to true delivers; if it is
                // already set, the timeout is dropped.
                if (pending.compareAndSet(false, true)) {
                    callback.invoke(TimeoutReply.INSTANCE);
                }
                unit = Unit.INSTANCE;
                break;
            }
            default: {
                StartAttempt attempt = (StartAttempt) this.first;
                VpnBridgePlugin service = (VpnBridgePlugin) this.second;
                attempt.closing = false;
                // An unfinished attempt that is still the plugin's fence gets its cleanup posted
                // to the handler; a finished attempt has its descriptor closed and dropped here;
                // any other attempt is left as is.
                if (VpnBridgePlugin.fence == attempt && !attempt.finished) {
                    service.handler.post(new DeferredCleanup(attempt, service, 2));
                } else if (attempt.finished) {
                    try {
                        ParcelFileDescriptor descriptor = attempt.descriptor;
                        if (descriptor != null) {
                            descriptor.close();
                        }
                    } catch (Exception ignored) {
                    }

                    attempt.descriptor = null;
                }

                unit = Unit.INSTANCE;
                break;
            }
        }
        return unit;
    }

    public DeferredTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final Object first;
    public final Object second;
    public final int kind;
}
