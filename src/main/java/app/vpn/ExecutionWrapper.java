/*
 * Runs a task and turns its outcome into a reply: a returned value becomes a BundleReply and any
 * exception a FailedResult. The reply is then scheduled with no delay on the executor's scheduler
 * inside a CancelTask, together with the done flag, the holder and both callbacks.
 */
package app.vpn;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ExecutionWrapper implements Runnable {
    public final Function0 task;
    public final VpnExecutor scheduler;
    public final Function0 resultTask;
    public final AtomicBoolean done;
    public final SessionChannelHolder holder;
    public final Function1 onSuccess;
    public final Function1 onError;

    @Override
    public final void run() {
        Function0 task = this.task;
        VpnReply reply;

        try {
            // Whatever the task returns is wrapped as is, null included.
            reply = new BundleReply(task.invoke());
        } catch (Exception failure) {
            reply = new FailedResult(failure);
        }

        this.scheduler.scheduler.schedule(0L, new CancelTask(this.resultTask, this.done, this.holder, this.onSuccess, reply, this.onError));
    }

    public ExecutionWrapper(Function0 task, VpnExecutor scheduler, Function0 resultTask, AtomicBoolean done, SessionChannelHolder holder, Function1 onSuccess, Function1 onError) {

        this.task = task;
        this.scheduler = scheduler;
        this.resultTask = resultTask;
        this.done = done;
        this.holder = holder;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

}
