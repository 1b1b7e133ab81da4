package app.vpn;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Kind 0 runs an action and then reports a timeout at most once; any other kind
// waits briefly for the probe to report that the descriptor has exited.
public final class DelayedTask implements Function0 {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   public DelayedTask(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         ((Function0)this.first).invoke();
         // The flag is shared with the normal completion path, so the timeout reply is sent only
         // if nothing finished first.
         if (((AtomicBoolean)this.second).compareAndSet(false, true)) {
            ((Function1)this.third).invoke(TimeoutReply.INSTANCE);
            return Unit.INSTANCE;
         }

         return Unit.INSTANCE;
      default:
         VpnBridgePlugin plugin = (VpnBridgePlugin)this.first;
         ParcelFileDescriptor descriptor = (ParcelFileDescriptor)this.second;
         StartAttempt attempt = (StartAttempt)this.third;
         boolean exited = ((Boolean)plugin.hasExitedProbe.invoke(descriptor)).booleanValue();
         if (!exited) {
            // Termination is requested only while the descriptor is still running.
            plugin.terminateProbe.invoke(descriptor);
         }

         // Waits at most 2000 ms and never past the attempt's 12 s deadline, which createdUptimeMs
         // holds. For example, a deadline at 5000 and now 1000 gives a deadline of 3000.
         long deadline = Math.min(attempt.createdUptimeMs, SystemClock.uptimeMillis() + 2000L);

         while(!exited && SystemClock.uptimeMillis() < deadline) {
            try {
               // Polls every 20 ms, so a full wait makes about 100 checks.
               Thread.sleep(20L);
            } catch (InterruptedException e) {
               // The interrupt is rethrown unchecked because invoke declares no checked
               // exceptions.
               throw sneakyThrow(e);
            }
            exited = ((Boolean)plugin.hasExitedProbe.invoke(descriptor)).booleanValue();
         }

         // Returns whether the descriptor exited before the deadline.
         return exited;
      }
   }

   @SuppressWarnings("unchecked")
   static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
