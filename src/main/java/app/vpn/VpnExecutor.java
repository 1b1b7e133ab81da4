/*
 * Runs work on a thread pool under a timeout. The timeout task, the submitted wrapper and the
 * rejection fallback all receive the same done flag and onResult, so whichever sets the flag first
 * delivers the reply.
 */
package app.vpn;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class VpnExecutor {
   public static final ThreadPoolExecutor rpcExecutor;
   public static final ThreadPoolExecutor controlExecutor;
   public final ServiceHolder scheduler;
   public final ThreadPoolExecutor executor;

   public VpnExecutor(ServiceHolder scheduler, ThreadPoolExecutor executor) {
      Intrinsics.checkNotNullParameter(scheduler, "scheduler");
      Intrinsics.checkNotNullParameter(executor, "executor");
      this.scheduler = scheduler;
      this.executor = executor;
   }

   // Bits 8 and 16 of mask select the default cleanup action and late-result handler.
   public static void dispatch(VpnExecutor vpnExecutor, long timeoutMs, Function0 work, Function1 onResult, Function0 cleanup, Function1 onLateResult, int mask) {
      Function0 cleanupAction;
      if ((mask & 8) != 0) {
         // Bit 8 replaces the cleanup argument with a no-op that returns Unit.
         cleanupAction = () -> Unit.INSTANCE;
      } else {
         cleanupAction = cleanup;
      }

      Function1 lateHandler;
      if ((mask & 16) != 0) {
         lateHandler = new CallbackSelector(0);
      } else {
         lateHandler = onLateResult;
      }

      AtomicBoolean done = new AtomicBoolean(false);
      ServiceHolder scheduler = vpnExecutor.scheduler;
      // The timeout is scheduled before submitting, so it is already pending however quickly the
      // work finishes.
      SessionChannelHolder timeout = scheduler.schedule(timeoutMs, new DeferredTask(0, done, onResult));

      try {
         vpnExecutor.executor.execute(new ExecutionWrapper(work, vpnExecutor, cleanupAction, done, timeout, onResult, lateHandler));
      } catch (RejectedExecutionException e) {
         timeout.service.handler.removeCallbacks(timeout.channel);
         scheduler.schedule(0L, new DelayedTask(cleanupAction, done, onResult, 0));
      }

   }

   static {
      rpcExecutor = newPool("vpn-rpc", 2);
      // With one thread and an unbounded FIFO queue, control tasks run one at a time in submission
      // order; execute only rejects once a pool is shut down.
      controlExecutor = newPool("vpn-control", 1);
   }

   /** A fixed pool of that many daemon threads, named name-1, name-2 and so on. */
   private static ThreadPoolExecutor newPool(String name, int threads) {
      return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
            new NamedThreadFactory(name, new AtomicInteger()));
   }
}
