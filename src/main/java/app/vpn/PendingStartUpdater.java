/*
 * Decides which pending start to keep when an owner issues a start. An existing entry with the
 * same requestId and parentStartId is returned unchanged and keeps its first timestamp. A null
 * entry or a different request gets a new record stamped with the current uptime.
 */
package app.vpn;

import android.os.SystemClock;

import java.util.function.UnaryOperator;

import kotlin.jvm.internal.Intrinsics;

public final class PendingStartUpdater implements UnaryOperator<PendingStart> {
    public final VpnCommandOwner owner;

    public PendingStartUpdater(VpnCommandOwner owner) {
        this.owner = owner;
    }

    @Override
    public final PendingStart apply(PendingStart obj) {
        PendingStart existing = (PendingStart) obj;
        if (existing == null || (!Intrinsics.areEqual(existing.owner.requestId, owner.requestId) || !Intrinsics.areEqual(existing.owner.parentStartId, owner.parentStartId))) {
            return new PendingStart(owner, SystemClock.uptimeMillis());
        }
        return existing;
    }
}
