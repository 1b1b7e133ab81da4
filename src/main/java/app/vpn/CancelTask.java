/*
 * Runs a unit of work and then settles a one-shot race on the finished flag. If the same
 * AtomicBoolean is shared with a timeout path, onResult is called at most once, and the winner
 * removes the timeout's handler callback.
 */
package app.vpn;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CancelTask implements Function0 {
   public final Function0 work;
   public final AtomicBoolean finished;
   public final SessionChannelHolder timeout;
   public final Function1 onResult;
   public final VpnReply result;
   public final Function1 onLateResult;

   public CancelTask(Function0 work, AtomicBoolean finished, SessionChannelHolder timeout, Function1 onResult, VpnReply result, Function1 onLateResult) {
      this.work = work;
      this.finished = finished;
      this.timeout = timeout;
      this.onResult = onResult;
      this.result = result;
      this.onLateResult = onLateResult;
   }

   // The first completion cancels the pending timeout and delivers the result;
   // a later bundle result goes to the late handler instead.
   @Override
   public final Object invoke() {
      this.work.invoke();
      // compareAndSet succeeds for only one caller; every later completion sees false.
      boolean first = this.finished.compareAndSet(false, true);
      VpnReply reply = this.result;
      if (first) {
         SessionChannelHolder holder = this.timeout;
         holder.service.handler.removeCallbacks(holder.channel);
         this.onResult.invoke(reply);
      } else if (reply instanceof BundleReply) {
         this.onLateResult.invoke(((BundleReply)reply).value);
      }

      return Unit.INSTANCE;
   }
}
