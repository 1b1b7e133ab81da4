/*
 * Builds daemon threads named from the prefix, a hyphen and the next counter value. For the prefix
 * vpn-rpc, a fresh counter gives vpn-rpc-1, then vpn-rpc-2. Daemon threads do not keep the JVM
 * alive.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
   public final String prefix;
   public final AtomicInteger counter;

   public NamedThreadFactory(String prefix, AtomicInteger counter) {
      this.prefix = prefix;
      this.counter = counter;
   }

   public Thread newThread(Runnable runnable) {
      int number = this.counter.incrementAndGet();
      StringBuilder name = new StringBuilder();
      name.append(this.prefix);
      name.append("-");
      name.append(number);
      Thread thread = new Thread(runnable, name.toString());
      thread.setDaemon(true);
      return thread;
   }
}
