package app.vpn;

import java.util.concurrent.ThreadPoolExecutor;

import d1.Function1;
import e1.Intrinsics;
import U0.Unit;
import W0.g_2;
import j1.q;

/**
 * Kinds 0 and 1 return Unit. Kind 1 also rejects a null reply. Other kinds return the element only
 * if it is a q, else null.
 */
public final class CallbackSelector implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            case 0: {
                ThreadPoolExecutor executor = VpnExecutor.rpcExecutor;
                result = Unit.INSTANCE;
                break;
            }
            case 1: {
                VpnReply reply = (VpnReply) obj;
                StartAttempt attempt = VpnBridgePlugin.fence;

                Intrinsics.checkNotNullParameter(reply, "it");
                result = Unit.INSTANCE;
                break;
            }
            default: {
                g_2 element = (g_2) obj;
                result = element instanceof q ? (q) element : null;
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
