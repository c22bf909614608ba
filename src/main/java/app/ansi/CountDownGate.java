/*
 * Lets threads wait until a gate is opened, using a latch whose count is 0 when open and 1 when
 * closed. open counts the latch down. close swaps in a fresh one-count latch only when the current
 * one is already open, so no waiter is left on a replaced, still-closed latch. The field is
 * volatile so waiters and isOpen see a latch installed by close.
 */
package app.ansi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A gate that threads can wait on until it is opened, backed by a {@link CountDownLatch}.
 */
public class CountDownGate {
  private final Object lock = new Object();
  private volatile CountDownLatch latch;

  public CountDownGate(final boolean isOpen) {
     this.latch = new CountDownLatch((isOpen) ? 0 : 1);
  }

  private Boolean awaitLatch(final int time, final TimeUnit timeUnit) throws InterruptedException {
    return latch.await(time, timeUnit);
  }

  public boolean isOpen() {
    return latch.getCount() == 0;
  }

  public void close() {
    synchronized (lock) {
      if (latch.getCount() != 0) return;
      latch = new CountDownLatch(1);
    }
  }

  public void open() {
    latch.countDown();
  }

  public void block() {
    try {
      latch.await();
    } catch (InterruptedException e) {
      // The interrupt is wrapped and rethrown unchecked, so block declares no exception.
      throw sneakyThrow(new WatchTimeoutException(e));
    }
  }

  public boolean blockMillis(final int maxTime) {
    return this.blockTimeout(maxTime, TimeUnit.MILLISECONDS);
  }

  public boolean blockTimeout(final int maxTime, final TimeUnit timeUnit) {
    return (Boolean) WatchTimeoutException.runOrTimeout(() -> this.awaitLatch(maxTime, timeUnit));
  }

  // Rethrows the given throwable without requiring it to be declared
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
