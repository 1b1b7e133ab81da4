/*
 * Packs a VPN state snapshot into a Bundle under fixed keys. A null owner stores requestId,
 * parentStartId and cause as null strings instead of omitting the keys.
 */
package app.vpn;

import android.os.Bundle;

public final class VpnBundles {
    public static Bundle buildState(String state, String serverId, String errorMessage, VpnCommandOwner owner, String coreInstanceId, String reasonCode, boolean explicitRetry) {
        Bundle b = new Bundle();
        b.putString("state", state);
        // The serverId argument is stored under the serverName key.
        b.putString("serverName", serverId);
        b.putString("errorMessage", errorMessage);
        b.putString("requestId", owner != null ? owner.requestId : null);
        b.putString("parentStartId", owner != null ? owner.parentStartId : null);
        b.putString("coreInstanceId", coreInstanceId);
        b.putString("reasonCode", reasonCode);
        b.putString("cause", owner != null ? owner.cause : null);
        b.putBoolean("requiresExplicitRetry", explicitRetry);
        return b;
    }

    public static Bundle buildStateWithDefaults(String state, String serverId, String errorMessage, VpnCommandOwner owner, String coreInstanceId, String reasonCode, int mask) {
        // Bit 32 of mask drops the reason code, and explicit retry is always false; mask 64 gives
        // 64 & 32 = 0 and keeps the reason code, while mask 96 would null it.
        return buildState(state, serverId, errorMessage, owner, coreInstanceId, (mask & 32) != 0 ? null : reasonCode, false);
    }
}
