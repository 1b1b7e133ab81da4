/*
 * Binder work run on an executor for a session: kind 0 unregisters the session's listener from the
 * service, and any other kind registers it, calls stop and returns the service's state.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ServiceStartTask implements Function0 {
    public final IVpnService holder;
    public final VpnSession connection;

    @Override
    public final Object invoke() {
        Object result;
        switch (this.kind) {
            case 0:
                result = this.unregisterReceiver();
                break;
            default:
                result = this.startAndGet();
                break;
        }
        return result;
    }

    private Unit unregisterReceiver() {
        this.holder.unregisterListener(this.connection.receiver);
        return Unit.INSTANCE;
    }

    private Object startAndGet() {
        this.holder.registerListener(this.connection.receiver);
        this.holder.stop();
        // getState's return value is what the executor wraps as the reply.
        return this.holder.getState();
    }

    public ServiceStartTask(IVpnService holder, VpnSession connection, int kind) {
        this.holder = holder;
        this.connection = connection;
        this.kind = kind;
    }

    public final int kind;
}
