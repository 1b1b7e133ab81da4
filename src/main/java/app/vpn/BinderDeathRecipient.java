package app.vpn;

import android.os.IBinder;

import A0.w_2;

public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    public final VpnBridgePlugin service;
    public final VpnSession connection;
    public final w_2 handle;

    @Override
    public final void binderDied() {
        // binderDied runs on a binder thread. Posting to the plugin handler moves the handling
        // onto the handler's thread.
        this.service.handler.post(new VpnEventTask(this.connection, this.handle, this.service, 1));
    }

    public BinderDeathRecipient(VpnBridgePlugin service, VpnSession connection, w_2 handle) {
        this.service = service;
        this.connection = connection;
        this.handle = handle;
    }
}
