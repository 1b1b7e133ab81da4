/*
 * Supplies threads named vpn-lifecycle, each running the given task.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;

public final class LifecycleThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "vpn-lifecycle");
    }
}
