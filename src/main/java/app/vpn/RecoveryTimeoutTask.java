/*
 * Fires when the recovery timer runs out: if the plugin is attached, the generation is unchanged
 * and the deadline has really passed, it resets recovery when the cached state is connected and
 * reports ERR_RECOVERY_TIMEOUT otherwise.
 */
package app.vpn;

import android.os.BaseBundle;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveryTimeoutTask implements Runnable {
    public final VpnBridgePlugin service;
    public final long generation;

    @Override
    public final void run() {
        // Cleared first, even when the checks below fail, so the field never names a timer that
        // has already run.
        this.service.recoveryTimer = null;
        if (this.service.attached && this.generation == this.service.generation && this.service.recoveryBackoff.isPastDeadline(SystemClock.uptimeMillis())) {
            BaseBundle cachedStatus = this.service.getCachedStatus();
            String state = cachedStatus != null ? cachedStatus.getString("state") : null;

            if (Intrinsics.areEqual(state, "connected")) {
                this.service.resetRecovery();
            } else {
                VpnBridgePlugin.reportTerminalError(this.service, "VPN service did not report a state before the recovery deadline", "ERR_RECOVERY_TIMEOUT");
            }
        }

    }

    public RecoveryTimeoutTask(VpnBridgePlugin service, long generation) {
        this.service = service;
        this.generation = generation;
    }
}
