/*
 * Hands out recovery delays from the short schedule in order, each capped by the time left before
 * deadlineMillis, and stops once the schedule or the deadline runs out.
 */
package app.vpn;

/** Bounded recovery backoff with an overall deadline. */
public final class BackoffTimer {
  public static final long[] SHORT_DELAYS_MS = {500, 1000, 2000, 4000, 8000};
  public static final long[] LONG_DELAYS_MS = {3000, 6000, 12_000, 20_000};

  public final long[] shortDelays = SHORT_DELAYS_MS;
  public final long[] bindDelaysMs = LONG_DELAYS_MS;
  public int fastAttempts;
  public int bindAttempts;
  /**
   * Zero means disarmed; isArmed, isPastDeadline and getRemainingMillis all treat it that way.
   */
  public long deadlineMillis;
  public int attemptIndex;

  public final boolean isArmed() { return deadlineMillis != 0L; }

  public final boolean isPastDeadline(long now) { return isArmed() && now >= deadlineMillis; }

  public final Long nextDelay(long now) {
    // Returns null rather than zero when disarmed, past the deadline, or after all five short
    // delays are used; attemptIndex advances only when a delay is returned.
    if (!isArmed() || isPastDeadline(now) || attemptIndex >= shortDelays.length) return null;
    long delay = shortDelays[attemptIndex++];
    // Example: deadline 10000, now 9200 and attemptIndex 3 pick 4000, capped to the 800 left, and
    // attemptIndex becomes 4.
    return Math.min(delay, getRemainingMillis(now));
  }

  public final long getRemainingMillis(long now) { return !isArmed() ? 0L : Math.max(0L, deadlineMillis - now); }
}
