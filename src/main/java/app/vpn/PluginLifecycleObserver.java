package app.vpn;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Cold restore needs a resumed Activity, so authorization is withdrawn when it leaves that state.
 */
public final class PluginLifecycleObserver implements DefaultLifecycleObserver {
    public final VpnBridgePlugin plugin;

    public PluginLifecycleObserver(VpnBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        plugin.invalidateAuthorization();
    }
}
