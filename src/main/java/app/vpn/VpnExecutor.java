package app.vpn;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import checks.Checks;
import defaults.DefaultAction;
import functions.Action;
import functions.Callback;
import support.Scheduler;

public final class VpnExecutor {
   public static final ThreadPoolExecutor rpcExecutor;
   public static final ThreadPoolExecutor controlExecutor;
   public final Scheduler scheduler;
   public final ThreadPoolExecutor executor;

   public VpnExecutor(Scheduler scheduler, ThreadPoolExecutor executor) {
      Checks.checkNotNullParameter(scheduler, "scheduler");
      Checks.checkNotNullParameter(executor, "executor");
      this.scheduler = scheduler;
      this.executor = executor;
   }

   // Bits 8 and 16 of mask select the default cleanup action and late-result handler.
   public static void dispatch(VpnExecutor vpnExecutor, long timeoutMs, Action work, Callback onResult, GuardedTask cleanup, ResultHandler onLateResult, int mask) {
      Action cleanupAction;
      if ((mask & 8) != 0) {
         cleanupAction = new DefaultAction(1);
      } else {
         cleanupAction = cleanup;
      }

      Callback lateHandler;
      if ((mask & 16) != 0) {
         lateHandler = new CallbackSelector(0);
      } else {
         lateHandler = onLateResult;
      }

      // Shared by the timeout task and the execution wrapper. Whichever sets it first delivers the
      // result.
      AtomicBoolean done = new AtomicBoolean(false);
      Scheduler scheduler = vpnExecutor.scheduler;
      // The timeout is armed before submission so its handle can be passed to the wrapper and
      // cancelled on completion.
      SessionChannelHolder timeout = scheduler.schedule(timeoutMs, new GuardedTask(0, done, onResult));

      try {
         vpnExecutor.executor.execute(new ExecutionWrapper(work, vpnExecutor, cleanupAction, done, timeout, onResult, lateHandler));
      } catch (RejectedExecutionException e) {
         timeout.service.handler.removeCallbacks(timeout.channel);
         scheduler.schedule(0L, new DelayedTask(cleanupAction, done, onResult, 0));
      }

   }

   static {
      // Pools are created once when the class loads and shared by every instance.
      rpcExecutor = androidx.datastore.preferences.protobuf.c0.c0("vpn-rpc", 2);
      controlExecutor = androidx.datastore.preferences.protobuf.c0.c0("vpn-control", 1);
   }
}
