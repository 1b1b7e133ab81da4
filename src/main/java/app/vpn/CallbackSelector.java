/*
 * Supplies a do-nothing reply callback, chosen by kind, for calls whose result is not used.
 */
package app.vpn;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Both kinds return Unit. Kind 1 also rejects a null reply.
 */
public final class CallbackSelector implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            case 0: {
                result = Unit.INSTANCE;
                break;
            }
            default: {
                VpnReply reply = (VpnReply) obj;

                // Every kind other than 0 lands here, so only kind 0 accepts a null argument.
                Intrinsics.checkNotNullParameter(reply, "it");
                result = Unit.INSTANCE;
                break;
            }
        }

        return result;
    }

    public final int kind;

    public CallbackSelector(int kind) {
        this.kind = kind;
    }
}
