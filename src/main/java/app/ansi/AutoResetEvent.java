/*
 * An event built on a semaphore: set releases permits for the registered waiter, waitOnce or
 * tryWaitFor consumes one, and reset discards any pending permit.
 */
package app.ansi;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AutoResetEvent {
	private final Semaphore semaphore;
	private final Object lock;
	private int waitCount = 0, waitersSnapshot = 0;
	
	public AutoResetEvent(boolean initialState)
	{
		// An initialState of true leaves one permit, so the first wait passes at once.
		this.semaphore = new Semaphore(initialState ? 1 : 0);
		this.lock = new Object();
	}
	
	private void decrementWaitCount() {
		this.waitCount--;
		if (this.waitCount == 0) this.waitersSnapshot = 0;
	}

	/**
	 * Logs an assertion if another waiter is already registered. waitersSnapshot keeps the count
	 * taken here until the count falls back to 0.
	 */
	private void incrementWaitCount() {
		if (this.waitCount > 0)
			AppLog.assertion(this.toString(), "AutoResetEvent wait count > 0");
		this.waitersSnapshot = ++this.waitCount;
	}
	
	private Object waitOne() throws InterruptedException {
		this.semaphore.acquire();
		return null;
	}
	
	private Boolean tryAcquire(int timeout, TimeUnit timeoutUnit) throws InterruptedException {
		return this.semaphore.tryAcquire(timeout, timeoutUnit);
	}
	
	public void reset() {
		this.semaphore.drainPermits();
	}

	/**
	 * Releases only when no permit is pending, so several sets before a wait still free just one
	 * wait. With waitCount 2 it releases 2 permits; with 0 it releases 1.
	 */
	public void set() {
		synchronized (this.lock) {
			if (this.semaphore.availablePermits() == 0) {
				// Release one permit per current waiter
				int waiters = this.waitCount;
				if (waiters > 1) AppLog.assertion(this.toString(), "AutoResetEvent wait count > 0");
       			this.semaphore.release();
       			for (int i = 1; i < waiters; i++)  semaphore.release();
			}
		}
	}

	public void waitOnce() {
		incrementWaitCount();
		WatchTimeoutException.runOrTimeout(() -> waitOne());
		decrementWaitCount();
	}

	public boolean tryWaitMillis(int millis) {
		return tryWaitFor(millis, TimeUnit.MILLISECONDS);
	}
	
	public boolean tryWaitFor(int timeout, TimeUnit timeUnit) {
		incrementWaitCount();
		Boolean result = (Boolean) WatchTimeoutException.runOrTimeout(
				() -> tryAcquire(timeout, timeUnit));
		decrementWaitCount();
		return result;
	}

	public int getWaitCount() {
		return this.waitersSnapshot;
	}
}
