/*
 * Reports a start outcome through an optional ResultReceiver, given the running flag as a Boolean.
 * The bundle carries the service's current state, server, error and core id plus the owner, and
 * the reason code is ERR_SHUTDOWN only on failure. The mask 64 has bit 32 clear (64 & 32 = 0), so
 * buildStateWithDefaults keeps that reason code.
 */
package app.vpn;

import android.os.ResultReceiver;

import com.ralrelix.deernet_app.DeerdeerVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1 {
    public final ResultReceiver resultReceiver;
    public final DeerdeerVpnService service;
    public final VpnCommandOwner owner;

    public ResultCallback(ResultReceiver resultReceiver, DeerdeerVpnService service, VpnCommandOwner owner) {
        this.resultReceiver = resultReceiver;
        this.service = service;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean running = ((Boolean) obj).booleanValue();
        if (resultReceiver != null) {
            // Result code 0 on success, 1 on failure.
            resultReceiver.send(running ? 0 : 1, VpnBundles.buildStateWithDefaults(service.connectionState, service.serverName, service.errorMessage, owner, service.coreInstanceId, running ? null : "ERR_SHUTDOWN", 64));
        }
        // Returns Unit because Function1 requires a result value.
        return Unit.INSTANCE;
    }
}
